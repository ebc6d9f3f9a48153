/*
 * Dialog that lets the user pick a learn-code password on five wheels, four taken from the letter
 * set and one from the number set, each starting at the matching character of the password passed
 * in. Scroll callbacks from every wheel keep a count of the wheels still moving, and Save is
 * refused while any wheel moves. On Save, the wheel positions are turned back into a
 * five-character string and handed to the listener before the dialog closes. The fifth wheel can
 * be hidden, but it still supplies its character.
 */
package ch.landazo.btswitch.controllers.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.wheelpicker.AbstractWheel;
import ch.landazo.wheelpicker.AbstractWheelView;
import ch.landazo.wheelpicker.OnWheelScrollListener;
import ch.landazo.wheelpicker.adapters.ArrayWheelAdapter;

import java.util.Arrays;

public class SettingsPasswordDialogFragment extends DialogFragment
    implements OnWheelScrollListener {
    public static final String TAG = "SettingsPwdDialog";
    private static final String ARG_PASSWORD = "PASSWORD";
    private static final String ARG_SHOW_FIFTH = "SHOW_FIFTH";

    /**
     * Must hold at least five characters, because onCreateView reads charAt(0) through charAt(4).
     */
    private String mPassword;
    private boolean mShowFifth;

    private ViewHolder mView;
    private OnPasswordChangeListener mListener;
    /**
     * Number of wheels currently scrolling; onScrollingStarted raises it and onScrollingFinished
     * lowers it.
     */
    private int mActiveScrollCount = 0;

    public SettingsPasswordDialogFragment() {
    }

    public static SettingsPasswordDialogFragment newInstance(String password, boolean showFifth) {
        SettingsPasswordDialogFragment fragment = new SettingsPasswordDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PASSWORD, password);
        args.putBoolean(ARG_SHOW_FIFTH, showFifth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments a RuntimeException is thrown, so the fragment has to be built through
        // newInstance.
        if (getArguments() != null) {
            mPassword = getArguments().getString(ARG_PASSWORD);
            mShowFifth = getArguments().getBoolean(ARG_SHOW_FIFTH, false);
            Log.v(TAG, "password argument received");
        } else {
            throw new RuntimeException("Missing fragment arguments!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_password_dialog, container, false);

        getDialog().setTitle(R.string.learn_title);

        mView = new ViewHolder(view);

        // Each wheel starts at its matching character: "ABCD1" sets the wheels to A, B, C, D and
        // 1, if those characters are in the arrays.
        setupWheelAdapter(mView.pwd1, Settings.LEARNCODE_PASSWORD_LETTERS, String.valueOf(mPassword.charAt(0)));
        setupWheelAdapter(mView.pwd2, Settings.LEARNCODE_PASSWORD_LETTERS, String.valueOf(mPassword.charAt(1)));
        setupWheelAdapter(mView.pwd3, Settings.LEARNCODE_PASSWORD_LETTERS, String.valueOf(mPassword.charAt(2)));
        setupWheelAdapter(mView.pwd4, Settings.LEARNCODE_PASSWORD_LETTERS, String.valueOf(mPassword.charAt(3)));
        setupWheelAdapter(mView.pwd5, Settings.LEARNCODE_PASSWORD_NUMBERS, String.valueOf(mPassword.charAt(4)));

        // The wheel is only hidden with GONE; getSelectedPassword still reads it, so the fifth
        // character passes through unchanged.
        if (!mShowFifth) {
            mView.pwd5.setVisibility(View.GONE);
        }

        mView.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is blocked while any wheel scrolls, because a moving wheel's current item
                // may not be where it stops.
                if (mActiveScrollCount > 0) {
                    Toast.makeText(getContext(), R.string.error_password_wheel_scrolling, Toast.LENGTH_SHORT).show();
                } else {
                    // The listener may be null, for example after onDetach; the dialog still
                    // closes in that case.
                    if (mListener != null) {
                        mListener.onChangedPassword(getSelectedPassword());
                    }
                    SettingsPasswordDialogFragment.this.dismiss();
                }
            }
        });

        return view;
    }

    /**
     * Turns each wheel's index back into its array entry and joins them, so the result always has
     * five characters, the last one from the number set.
     */
    public String getSelectedPassword() {
        String password = "";
        password += Settings.LEARNCODE_PASSWORD_LETTERS[mView.pwd1.getCurrentItem()];
        password += Settings.LEARNCODE_PASSWORD_LETTERS[mView.pwd2.getCurrentItem()];
        password += Settings.LEARNCODE_PASSWORD_LETTERS[mView.pwd3.getCurrentItem()];
        password += Settings.LEARNCODE_PASSWORD_LETTERS[mView.pwd4.getCurrentItem()];
        password += Settings.LEARNCODE_PASSWORD_NUMBERS[mView.pwd5.getCurrentItem()];
        Log.v(TAG, "password selected");
        return password;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs when show adds the dialog, which is after a listener set through
        // setOnPasswordChangeListener, so a host that implements the interface takes over from the
        // one set earlier.
        if (context instanceof OnPasswordChangeListener) {
            mListener = (OnPasswordChangeListener) context;
        }
    }

    public void setOnPasswordChangeListener(OnPasswordChangeListener onPasswordChangeListener) {
        mListener = onPasswordChangeListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onScrollingStarted(AbstractWheel wheel) {
        mActiveScrollCount++;
    }

    @Override
    public void onScrollingFinished(AbstractWheel wheel) {
        mActiveScrollCount--;
    }

    /**
     * Fills the wheel with the array values, shows four items at a time, and starts it at the
     * index of selected found with indexOf; a character that is not in the array gives -1.
     */
    protected void setupWheelAdapter(AbstractWheelView wheelView, String[] alphabeta, String selected) {
        ArrayWheelAdapter<String> wheel_adapter = new ArrayWheelAdapter<>(getActivity(), alphabeta);
        wheel_adapter.setItemResource(R.layout.wheelpicker_data_text);
        wheel_adapter.setItemTextResource(R.id.text);
        wheelView.setViewAdapter(wheel_adapter);
        wheelView.setVisibleItems(4);
        if (selected != null) {
            wheelView.setCurrentItem(Arrays.asList(alphabeta).indexOf(selected));
        }
        // Registering this fragment on every wheel is what keeps mActiveScrollCount up to date.
        wheelView.addScrollingListener(this);
    }

    public interface OnPasswordChangeListener {
        void onChangedPassword(String newPassword);
    }

    protected class ViewHolder {
        View root;
        AbstractWheelView pwd1;
        AbstractWheelView pwd2;
        AbstractWheelView pwd3;
        AbstractWheelView pwd4;
        AbstractWheelView pwd5;
        Button btnGeneratePwd;
        Button btnSave;

        ViewHolder(View view) {
            root = view;
            pwd1 = (AbstractWheelView) view.findViewById(R.id.pwd1);
            pwd2 = (AbstractWheelView) view.findViewById(R.id.pwd2);
            pwd3 = (AbstractWheelView) view.findViewById(R.id.pwd3);
            pwd4 = (AbstractWheelView) view.findViewById(R.id.pwd4);
            pwd5 = (AbstractWheelView) view.findViewById(R.id.pwd5);
            btnGeneratePwd = (Button) view.findViewById(R.id.btnGeneratePassword);
            btnSave = (Button) view.findViewById(R.id.action_save);
        }
    }
}
