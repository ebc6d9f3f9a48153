package ch.landazo.btswitch.phone;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stand-in for the finger on the time picker dialog, played by the start console:
 * {@code time <hh:mm>} turns the open betterpickers RadialTimePickerDialog's hands to the time and
 * presses its Done button.
 */
class TimePickers implements ConsolePart {
    @Override
    public Boolean command(StartConsole console, String name, String arg) {
        if (!name.equals("time")) {
            return null;
        }
        RadialTimePickerDialog dialog = openPicker(console.topActivity());
        if (dialog == null) {
            return console.error("no time picker open");
        }
        String[] parts = arg.trim().split(":");
        int hour;
        int minute;
        try {
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return console.error("time takes <hh:mm>");
        }
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return console.error("no such time: " + arg);
        }
        console.step(() -> {
            ((RadialPickerLayout) ReflectionHelpers.getField(dialog, "mTimePicker")).setTime(hour, minute);
            ((TextView) ReflectionHelpers.getField(dialog, "mDoneButton")).performClick();
        });
        return true;
    }

    private static RadialTimePickerDialog openPicker(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments == null ? -1 : fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof RadialTimePickerDialog && fragment.isAdded()
                    && ((RadialTimePickerDialog) fragment).getDialog() != null
                    && ((RadialTimePickerDialog) fragment).getDialog().isShowing()) {
                return (RadialTimePickerDialog) fragment;
            }
        }
        return null;
    }
}
