/*
 * Shows a dialog for renaming one scenario: onCreate reads the scenario id from the arguments and
 * loads its current name through a Realm instance kept open until onDestroy, and the view prefills
 * that name. Save with non-blank text reports the id and the typed text to a listener and
 * dismisses, without writing the name itself. The listener is the host activity, cast in onAttach,
 * which may be replaced through the setter and is cleared in onDetach. The remaining editor
 * listeners only toggle the cursor and the soft keyboard.
 */
package ch.landazo.btswitch.controllers.scenarios;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.scenarios.Scenario;

import io.realm.Realm;

public class ScenarioNameEditDialogFragment extends DialogFragment {
    /**
     * Argument key that newInstance writes and onCreate reads.
     */
    private static final String ARG_SCENARIO_ID = "scenarioId";
    public static final String TAG = "ScenarioNameEditDialog";

    private String mScenarioId;
    /**
     * Name as stored when the dialog was created; it becomes the initial text of the field.
     */
    private String mScenarioNameOriginal;
    private OnSetScenarioNameListener mListener;

    private Realm mRealm;
    private ViewHolder mView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param scenarioId Scenario id to edit name of.
     * @return A new instance of fragment ScenarioNameEditDialogFragment.
     */
    public static ScenarioNameEditDialogFragment newInstance(String scenarioId) {
        ScenarioNameEditDialogFragment fragment = new ScenarioNameEditDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCENARIO_ID, scenarioId);
        fragment.setArguments(args);
        return fragment;
    }

    public ScenarioNameEditDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both the id and the original name stay null, and the field starts
        // empty.
        if (getArguments() != null) {
            mScenarioId = getArguments().getString(ARG_SCENARIO_ID);
        } else {
            mScenarioId = null;
        }
        mRealm = Realm.getDefaultInstance();

        if(mScenarioId != null) {
            // Lookup by id through this dialog's own Realm instance.
            Scenario scenario = Scenario.getById(mScenarioId, mRealm);
            mScenarioNameOriginal = scenario.getName();
        } else {
            mScenarioNameOriginal = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_scenario_name_edit_dialog, container, false);

        getDialog();

        mView = new ViewHolder(view);

        // Prefills the field with the stored name, which may be null.
        mView.name.setText(mScenarioNameOriginal);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = (OnSetScenarioNameListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Replaces the listener assigned in onAttach; onDetach later clears it whichever was set.
     */
    public void setOnSetScenarioNameListener(OnSetScenarioNameListener listener) {
        mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Receives the scenario id and the name exactly as typed, untrimmed.
     */
    public interface OnSetScenarioNameListener {
        void onSetScenarioName(String scenarioId, String name);
    }

    class ViewHolder {
        View root;
        EditText name;
        Button saveBtn;

        ViewHolder(View root) {
            this.root = root;

            name = (EditText) root.findViewById(R.id.name);
            saveBtn = (Button) root.findViewById(R.id.action_save);

            // TODO: this needs a lot of cleanup / rework! try to reduce to minimum common!
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    name.setCursorVisible(true);
                }
            });
            name.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        name.setCursorVisible(false);
                    }
                    // Returns false so the back key still gets its normal handling.
                    return false;
                }
            });
            name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // On Done, the soft keyboard is hidden through the activity's
                    // InputMethodManager.
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        name.setCursorVisible(false);
                    }
                    // Returning false leaves the Done action to the field's default handling as
                    // well.
                    return false;
                }
            });

            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String chosenName = name.getText().toString();
                    // A blank or whitespace-only name is ignored and the dialog stays open; any
                    // other text is passed on untrimmed.
                    if(chosenName.trim().length() != 0) {
                        mListener.onSetScenarioName(mScenarioId, chosenName);
                        dismiss();
                    }
                }
            });
        }
    }
}
