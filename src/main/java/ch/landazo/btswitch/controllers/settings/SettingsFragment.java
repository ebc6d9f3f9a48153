/*
 * Settings screen that binds two switches and a password field to the single stored Settings
 * object. onCreate opens Realm and loads the Settings, onResume copies the stored values into the
 * widgets, and each switch change writes straight back in its own Realm transaction. Tapping the
 * password field opens SettingsPasswordDialogFragment, which answers through onChangedPassword; a
 * changed password is saved and a timer sync is requested. Stopping the screen refreshes the home
 * screen widgets, and Realm is closed in onDestroy.
 */
package ch.landazo.btswitch.controllers.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.controllers.timers.AutoSyncTask;
import ch.landazo.btswitch.models.settings.Settings;

import io.realm.Realm;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.OnSettingsChangedListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment implements
        SettingsPasswordDialogFragment.OnPasswordChangeListener {

    private static final String TAG = "SettingsFragment";
    /**
     * Set to Loading while loadSettingsData copies values into the widgets, and to Ready
     * afterwards.
     */
    private State state = State.Loading;
    private Settings mSettings;
    private Realm mRealm;
    private ViewHolder mViewHolder;
    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    private OnSettingsChangedListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new
     * {@link SettingsFragment} instance.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This instance lives until onDestroy, and mSettings is bound to it, so the settings must
        // not be read after that.
        mRealm = Realm.getDefaultInstance();
        mSettings = Settings.getInstance(mRealm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mViewHolder = new ViewHolder(view);

        // The listeners are attached here, before onResume, so setChecked in loadSettingsData
        // fires them whenever the stored value differs from the widget's current state, and that
        // same value is written back.
        mViewHolder.switchAutoSyncTimers.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mRealm.beginTransaction();
                        mSettings.setAutoSyncTimersEnabled(isChecked);
                        mRealm.commitTransaction();
                    }
                }
        );

        // Any earlier password dialog with the same tag is removed before a new one is shown, so
        // only one is open at a time; addToBackStack lets the back key pop the dialog's
        // transaction.
        mViewHolder.passwordEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(SettingsPasswordDialogFragment.TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // showFifth is false, so the fifth wheel is hidden, but the dialog still returns
                // five characters, and the fifth stays as it was in the current password.
                final SettingsPasswordDialogFragment
                        newFragment = SettingsPasswordDialogFragment.newInstance(mSettings.getLearncodePassword(), false);

                // Set before show; if the host activity itself implements
                // OnPasswordChangeListener, the dialog's onAttach replaces this listener with the
                // activity.
                newFragment.setOnPasswordChangeListener(SettingsFragment.this);
                newFragment.show(ft, SettingsPasswordDialogFragment.TAG);
            }
        });

        mViewHolder.switchVibrateOnSend.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mRealm.beginTransaction();
                        mSettings.setVibrateOnSend(isChecked);
                        mRealm.commitTransaction();
                    }
                }
        );

        return view;
    }

    /**
     * Called from onResume, so the widgets show the stored values every time the screen comes
     * back.
     */
    private void loadSettingsData() {
        state = State.Loading;
        // auto sync timers
        mViewHolder.switchAutoSyncTimers.setChecked(mSettings.isAutoSyncTimersEnabled());
        // password
        loadPassword();
        // vibrate on send
        mViewHolder.switchVibrateOnSend.setChecked(mSettings.isVibrateOnSend());
        state = State.Ready;
    }

    private void loadPassword() {
        // Only the first four characters are shown, for example "ABCD" for "ABCD1"; a stored
        // password shorter than four characters makes substring throw
        // StringIndexOutOfBoundsException.
        String password = mSettings.getLearncodePassword().substring(0, 4);
        mViewHolder.passwordEdit.setText(password);
    }

    @Override
    public void onChangedPassword(String newPassword) {
        // Picking the same password again does nothing: no write, no refresh of the field and no
        // sync request.
        if (!newPassword.equals(mSettings.getLearncodePassword())) {
            mRealm.beginTransaction();
            mSettings.setLearncodePassword(newPassword);
            mRealm.commitTransaction();
            loadPassword();
            // Requested only after the commit, when a new password has actually been stored.
            AutoSyncTask.request(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity has to implement OnSettingsChangedListener; if it does not, the
            // ClassCastException is thrown again with a message that names the activity.
            mListener = (OnSettingsChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "resuming and loading data");
        loadSettingsData();
    }

    @Override
    public void onStop() {
        super.onStop();

        // refresh the home screen widgets
        MyApp.updateAllWidgets();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    public interface OnSettingsChangedListener {

        void requireTimerSync();

    }

    private class ViewHolder {
        View root;
        Switch switchAutoSyncTimers;
        EditText passwordEdit;
        Switch switchVibrateOnSend;

        public ViewHolder(View view) {
            this.root = view;
            switchAutoSyncTimers = (Switch) view.findViewById(R.id.switchAutoSyncTimers);
            passwordEdit = (EditText) view.findViewById(R.id.passwordEdit);
            switchVibrateOnSend = (Switch) view.findViewById(R.id.switchVibrateOnSend);
        }
    }

    private enum State {
        Loading,
        Ready
    }
}
