/*
 * Builds the plain-text command strings sent to the bluetooth switch: fixed commands, on/off/dim
 * commands for single modules, lists of module commands for a scenario, and configuration strings
 * for callbacks and timers. A module command takes one of two shapes, chosen by the module's code
 * type: wheel letter plus number, or learncode password plus learn index. The callback and timer
 * commands pack a fixed number of fixed-width slots and fill unused slots with padding. Small
 * numbers such as hours, minutes and flag bits are written as one radix-64 symbol each through
 * toRadix64.
 */
package ch.landazo.btswitch.services.bt;

import android.util.Log;

import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.timer.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

// Builds the command strings sent to the bluetooth switch
public abstract class Command {
    public static final Integer TARGET_GROUP = 0x0;
    /**
     * Flag values passed as the on argument of commandWheel and commandLearn, and compared against
     * isLearncode in commandSetFeedbacks.
     */
    public static boolean ON = true;
    public static boolean OFF = false;

    // utility
    private static final String TAG = "Command";
    protected static final String PLUS = "+";
    // radix 64 symbols for encoding command parameters
    protected static final String RADIX64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*#";
    /**
     * Maps 0..63 to one symbol by position in RADIX64, e.g. 0 gives "A", 26 gives "a", 52 gives
     * "0" and 63 gives "#"; with assertions off, an index outside the range makes charAt throw
     * instead.
     */
    protected static String toRadix64(int index) {
        assert(index >= 0 && index < 64);
        return Character.toString(RADIX64.charAt(index));
    }

    // utility
    public static String commandVersion() { return "version"; }
    public static String commandFactoryReset()  { return "factory"; }

    /**
     * Returns one command per preset, highest position first, so presets at positions 1, 3, 2
     * yield commands for 3, 2, 1; a preset whose action is none of the three handled produces no
     * command, so the result can be shorter than the preset list.
     */
    public static String[] commandsFromScenario(Scenario scenario, String learncodePassword) {
        final Preset[] presets = scenario.getPresets().toArray(new Preset[0]);
        // order by position descending
        Arrays.sort(presets, new Comparator<Preset>() {
            @Override
            public int compare(Preset lhs, Preset rhs) {
            // Returns 1 when lhs has the smaller position, which puts larger positions first;
            // Arrays.sort on objects is stable, so presets with equal positions keep their
            // collection order.
            return (lhs.getPosition() < rhs.getPosition()) ? 1 : (lhs.getPosition() > rhs.getPosition()) ? -1 : 0;
            }
        });
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < presets.length; i++) {
            Preset preset = presets[i];
            switch (preset.getAction()) {
                case Preset.ACTION_ON:
                    commands.add(commandOn(preset.getModule(), learncodePassword));
                    break;
                case Preset.ACTION_OFF:
                    commands.add(commandOff(preset.getModule(), learncodePassword));
                    break;
                case Preset.ACTION_DIM:
                    commands.add(commandDim(preset.getModule(), learncodePassword, preset.getDimLevel()));
            }
        }
        return commands.toArray(new String[0]);
    }

    /**
     * With wheel letter "A" and wheel number string "1" this gives "A1+ON"; any code type other
     * than codewheel takes the learncode form.
     */
    public static String commandOn(Module module, String learncodePassword) {
        if (module.getCodeType() == Module.TYPE_CODEWHEEL) // wheel
            return commandWheel(module.getWheelLetter(), Module.getWheelNumberString(module), ON);
        else // learncode
            return commandLearn(learncodePassword, Module.getLearnIndexString(module), ON);
    }

    public static String commandOff(Module module, String learncodePassword) {
        if (module.getCodeType() == Module.TYPE_CODEWHEEL) // wheel
            return commandWheel(module.getWheelLetter(), Module.getWheelNumberString(module), OFF);
        else // learncode
            return commandLearn(learncodePassword, Module.getLearnIndexString(module), OFF);
    }

    /**
     * Always uses the learncode form with the module's learn index, whatever the module's code
     * type.
     */
    public static String commandDim(Module module, String learncodePassword, float dimLevel) {
        return commandDim(learncodePassword, Module.getLearnIndexString(module), Module.getDimLevelString(dimLevel));
    }

    protected static String commandWheel(String wheelLetter, String wheelNumber, boolean on) {
        String onOff = on ? "ON" : "OFF";
        return new String(wheelLetter + wheelNumber + '+' + onOff);
    }

    /**
     * With password "pw" and learncode value "5" this gives "pw+5+ON".
     */
    protected static String commandLearn(String learncodePassword, String learncodeValue, boolean on) {
        String onOff = on ? "ON" : "OFF";
        return new String(learncodePassword + '+' + learncodeValue + '+' + onOff);
    }

    protected static String commandDim(String learncodePassword, String learncodeValue, String dimUpDown) {
        return new String(learncodePassword + '+' + learncodeValue + '+' + dimUpDown);
    }

    // Callbacks
    // CALLBACK_MAX_COUNT callbacks, each CALLBACK_MAX_LEN chars.
    //
    // an enabled callback gets a "+" prefix, a disabled one is "-";
    // either is padded with "*".
    protected static final String CALLBACK_HEAD = "callback";
    protected static final String CALLBACK_PADDING = "*";
    protected static final String CALLBACK_DISABLED = "-";
    protected static final String CALLBACK_ENABLED = "+";
    public static final int CALLBACK_MAX_LEN = 20;
    public static final int CALLBACK_MAX_COUNT = 3;

    /**
     * Produces "callback" followed by exactly three 21-character slots, 71 characters in all; when
     * isLearncode is false every slot is disabled, otherwise callbacks must be non-null, entries
     * past the third are ignored and null or empty entries become disabled slots.
     */
    public static String commandSetFeedbacks(String learncodePassword, boolean isLearncode, String[] callbacks){
        if (isLearncode == OFF)
            callbacks = new String[0];
        String ret = CALLBACK_HEAD;
        for (int i = 0; i < CALLBACK_MAX_COUNT; i++) {
            String name = null;
            if (i < callbacks.length) {
                name = callbacks[i];
            }
            ret = ret + formatCallback(name);
        }
        return ret;
    }

    protected static String formatCallback(String callback) {
        String ret = "";

        int len;
        if (callback == null || callback.length() == 0) {
            len = 0;
            ret = ret + CALLBACK_DISABLED;
        } else {
            // Removes every space, not only leading and trailing ones, so "my room" becomes
            // "myroom", giving "+myroom" followed by 14 "*"; a name made only of spaces still
            // yields an enabled slot of "+" and 20 "*".
            String callbackSanitized = callback.replace(" ", "").trim();
            if (callbackSanitized.length() > CALLBACK_MAX_LEN) {
                len = CALLBACK_MAX_LEN;
                ret = ret + CALLBACK_ENABLED + callbackSanitized.substring(0, CALLBACK_MAX_LEN);
            } else {
                len = callbackSanitized.length();
                ret = ret + CALLBACK_ENABLED + callbackSanitized ;
            }
        }
        // padding
        for (int i=CALLBACK_MAX_LEN-len; i>0; i--) {
            ret = ret + CALLBACK_PADDING;
        }
        return ret;
    }

    // Timers
    protected static final String TIMER_HEAD = "?";
    public static final int TIMER_MAX_COUNT = 15;
    protected static final String TIMER_NONE = "*********";

    protected static final String TIMER_NO_DIM = "*";
    protected static final String TIMER_SWITCH_DISABLED = "**";


    public static String commandSetTimersNow(String learncodePassword, Timer[] timers) {
        return commandSetTimers(learncodePassword, timers, null);
    }

    /**
     * Output is "?", the password, "+", three time symbols, then fifteen "+"-prefixed timer slots;
     * slots past the given timers are TIMER_NONE, and timers beyond the fifteenth are dropped.
     */
    public static String commandSetTimers(String learncodePassword, Timer[] timers, Calendar calendar) {
        if (calendar == null)
            calendar = Calendar.getInstance();
        String ret = TIMER_HEAD + learncodePassword;
        // seconds ignored
        calendar.add(Calendar.MINUTE, 1);
        // Day index 0..6 counted from the calendar's first day of week; the +7 keeps it
        // non-negative, e.g. first day Monday (2) and Sunday (1) gives (1 - 2 + 7) % 7 = 6, symbol
        // "G".
        int dhm = (((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek()) + 7) % 7);
        int dhm1 = calendar.get(Calendar.HOUR_OF_DAY);
        int dhm2 = calendar.get(Calendar.MINUTE);
        Log.v(TAG, "Calendar = " + calendar.toString());
        Log.v(TAG, "dhm = " + dhm + " " + dhm1 + " " +dhm2);
        // Hour 0..23 and minute 0..59 each fit one symbol, so 14:05 on day 2 encodes as "COF".
        ret = ret + '+' + toRadix64(dhm) + toRadix64(dhm1) + toRadix64(dhm2);
        for (int i = 0; i < TIMER_MAX_COUNT; i++) {
            Timer timer = null;
            if (i < timers.length) {
                timer = timers[i];
            }
            ret = ret + '+' + formatTimer(timer);
        }
        return ret;
    }

    protected static String formatTimer(Timer timer) {
        String ret = new String();
        if (timer == null) {
            // An empty slot is nine "*", the same width as a slot built from a timer.
            ret = TIMER_NONE ;
            return ret;
        }

        // module
        String module = null;
        Module mod = timer.getModule();
        switch (mod.getCodeType()) {
            case Module.TYPE_CODEWHEEL:
                module = mod.getWheelLetter() + Module.getWheelNumberString(mod);
                break;
            case Module.TYPE_LEARNCODE:
                // Learncode modules carry the TIMER_NO_DIM marker after their index.
                module = Module.getLearnIndexString(mod) + TIMER_NO_DIM;
                break;
        }
        ret = ret + module;

        // on time
        String onStr = null;
        // A disabled switch time is "**"; otherwise hour and minute are one symbol each, e.g. 7:30
        // encodes as "He".
        if (!timer.isTurnsOn()) {
            onStr = TIMER_SWITCH_DISABLED;
        } else {
            int hour = timer.getOnHour();
            int min = timer.getOnMinute();
            onStr = toRadix64(hour) + toRadix64(min);
        }
        ret = ret + onStr;

        // off time
        String offStr = null;
        if (!timer.isTurnsOff()) {
            offStr = TIMER_SWITCH_DISABLED;
        } else {
            int hour = timer.getOffHour();
            int min = timer.getOffMinute();
            offStr = toRadix64(hour) + toRadix64(min);
        }
        ret = ret + offStr;

        // and finally the control byte
        int utlByte = 0;
        utlByte += (timer.isSecurityEnabled() ? 1 : 0) << 8; // security
        utlByte += (timer.isRepeatEnabled() ? 1 : 0) << 7; // repeat
        // Weekday i lands in bit 6 - i, so weekday 0 is the highest weekday bit.
        for (int i = 0, l = 6; i < 7; i++, l--)
            utlByte += (Timer.getActiveWeekday(timer, i) ? 1 : 0) << l;
        // Splits into two base-64 digits, high digit 0..7; 193 gives 3 and 1, written "DB".
        int utlFirst = utlByte / 64;
        int utlSecond = utlByte % 64;
        ret = ret + toRadix64(utlFirst) + toRadix64(utlSecond);
        return ret;
    }
}
