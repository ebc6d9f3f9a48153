package ch.landazo.btswitch.models.settings;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.groups.Group;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

/**
 * The app settings, stored as a single Realm row: the learn-code password of the gateway, the last
 * connected switch, the option flags and the shared position counters of groups, scenarios and
 * timers.
 */
public class Settings extends RealmObject {

    /**
     * Wheel values of the first four password characters (pwd1..pwd4), one character each, since
     * the password dialog matches them with single characters of the stored password.
     */
    @Ignore
    public static final String[] LEARNCODE_PASSWORD_LETTERS = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Wheel values of the fifth password character (pwd5), one digit each.
     */
    @Ignore
    public static final String[] LEARNCODE_PASSWORD_NUMBERS = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Start values of the position counters, the same start the groups and scenarios use for
     * their own counters.
     */
    @Ignore
    private static final int INIT_GROUP_POSITION = 1;
    @Ignore
    private static final int INIT_SCENARIO_POSITION = 1;
    @Ignore
    private static final int INIT_TIMER_POSITION = 1;

    // FIELDS
    private int deviceDBVersion;
    /**
     * Each non-static field here is a column of the settings row. Adding, renaming or removing one
     * changes the Realm schema, which then needs a migration.
     */
    private String lastSwitchName;
    private String pwd1;
    private String pwd2;
    private String pwd3;
    private String pwd4;
    private String pwd5;
    private boolean autoSyncTimersEnabled;
    private int timerPosition;
    private int groupPosition;
    private int scenarioPosition;
    private boolean vibrateOnSend;

    //
    // STATIC HELPER
    //

    /**
     * Returns the settings row, or null when none has been created yet.
     */
    public static Settings getInstance(Realm realm) {
        return realm.where(Settings.class).findFirst();
    }

    /**
     * Creates the settings row with its defaults, and the "All" group, each only if it does not
     * exist yet. Must run inside a write transaction.
     */
    public static void init(Realm realm) {
        if (getInstance(realm) == null) {
            Settings settings = realm.createObject(Settings.class);

            // deviceDBVersion 0 is below every catalogue version, so the devices load afterwards
            settings.setDeviceDBVersion(0);
            settings.setLastSwitchName("");
            // The default password is "AAAA0", the first value of each wheel.
            settings.setPwd1(LEARNCODE_PASSWORD_LETTERS[0]);
            settings.setPwd2(LEARNCODE_PASSWORD_LETTERS[0]);
            settings.setPwd3(LEARNCODE_PASSWORD_LETTERS[0]);
            settings.setPwd4(LEARNCODE_PASSWORD_LETTERS[0]);
            settings.setPwd5(LEARNCODE_PASSWORD_NUMBERS[0]);
            // Timer sync and vibration both start switched off.
            settings.setAutoSyncTimersEnabled(false);
            // All three counters start at 1, so the first group, scenario and timer each get
            // position 1.
            settings.setTimerPosition(INIT_TIMER_POSITION);
            settings.setGroupPosition(INIT_GROUP_POSITION);
            settings.setScenarioPosition(INIT_SCENARIO_POSITION);
            settings.setVibrateOnSend(false);
        }

        // Modules are always attached to the all group, so a fresh database needs one. It is
        // created after the settings row, from which it takes its position.
        if (Group.getAllGroup(realm) == null) {
            Group allGroup = Group.createInRealm(realm);
            allGroup.setAllGroup(true);
            allGroup.setActiveGroup(true);
            // The name is stored as text in the language active at creation, so a later language
            // change does not rename it.
            allGroup.setName(MyApp.getContext().getResources().getString(R.string.group_all_name));
        }
    }

    /**
     * Returns the current group counter and advances it. Without a settings row the start value
     * is returned and nothing is counted.
     */
    public static int getNextGroupPosition(Settings settings) {
        if (settings == null) {
            return INIT_GROUP_POSITION;
        }
        // Hands out the current value, then advances it: with the counter at 5 this returns 5 and
        // leaves 6. A managed row can only be written inside a write transaction.
        int position = settings.getGroupPosition();
        settings.setGroupPosition(position + 1);
        return position;
    }

    /**
     * Returns the current scenario counter and advances it. Without a settings row the start value
     * is returned and nothing is counted.
     */
    public static int getNextScenarioPosition(Settings settings) {
        if (settings == null) {
            return INIT_SCENARIO_POSITION;
        }
        // Same scheme as the group counter, and the write needs a transaction.
        int position = settings.getScenarioPosition();
        settings.setScenarioPosition(position + 1);
        return position;
    }

    /**
     * Returns the current timer counter and advances it. Without a settings row the start value
     * is returned and nothing is counted.
     */
    public static int getNextTimerPosition(Settings settings) {
        if (settings == null) {
            return INIT_TIMER_POSITION;
        }
        // Same scheme as the group counter, and the write needs a transaction.
        int position = settings.getTimerPosition();
        settings.setTimerPosition(position + 1);
        return position;
    }

    /**
     * Sets the scenario counter back to its start, before the scenarios are renumbered.
     */
    public static void resetScenarioPosition(Settings settings) {
        if (settings != null) {
            // The next scenario created after the reset gets position 1 again.
            settings.setScenarioPosition(INIT_SCENARIO_POSITION);
        }
    }

    //
    // PASSWORD
    //

    /**
     * The five password characters joined, e.g. "ABCD0". It goes through the getters, so it also
     * reads a stored row.
     */
    public String getLearncodePassword() {
        return getPwd1() + getPwd2() + getPwd3() + getPwd4() + getPwd5();
    }

    /**
     * Splits a five-character password into pwd1..pwd5, one character each.
     */
    public void setLearncodePassword(String password) {
        // The password needs at least five characters: "ABCD0" gives pwd1 "A" through pwd5 "0",
        // and anything after the fifth is ignored. A shorter string throws once charAt runs past
        // its end, after the earlier characters have already been set.
        setPwd1(String.valueOf(password.charAt(0)));
        setPwd2(String.valueOf(password.charAt(1)));
        setPwd3(String.valueOf(password.charAt(2)));
        setPwd4(String.valueOf(password.charAt(3)));
        setPwd5(String.valueOf(password.charAt(4)));
    }

    //
    // GETTER / SETTER
    //

    public int getDeviceDBVersion() {
        return deviceDBVersion;
    }

    public void setDeviceDBVersion(int deviceDBVersion) {
        this.deviceDBVersion = deviceDBVersion;
    }

    public String getLastSwitchName() {
        return lastSwitchName;
    }

    public void setLastSwitchName(String lastSwitchName) {
        this.lastSwitchName = lastSwitchName;
    }

    public String getPwd1() {
        return pwd1;
    }

    public void setPwd1(String pwd1) {
        this.pwd1 = pwd1;
    }

    public String getPwd2() {
        return pwd2;
    }

    public void setPwd2(String pwd2) {
        this.pwd2 = pwd2;
    }

    public String getPwd3() {
        return pwd3;
    }

    public void setPwd3(String pwd3) {
        this.pwd3 = pwd3;
    }

    public String getPwd4() {
        return pwd4;
    }

    public void setPwd4(String pwd4) {
        this.pwd4 = pwd4;
    }

    public String getPwd5() {
        return pwd5;
    }

    public void setPwd5(String pwd5) {
        this.pwd5 = pwd5;
    }

    public boolean isAutoSyncTimersEnabled() {
        return autoSyncTimersEnabled;
    }

    public void setAutoSyncTimersEnabled(boolean autoSyncTimersEnabled) {
        this.autoSyncTimersEnabled = autoSyncTimersEnabled;
    }

    public int getTimerPosition() {
        return timerPosition;
    }

    public void setTimerPosition(int timerPosition) {
        this.timerPosition = timerPosition;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    public int getScenarioPosition() {
        return scenarioPosition;
    }

    public void setScenarioPosition(int scenarioPosition) {
        this.scenarioPosition = scenarioPosition;
    }

    public boolean isVibrateOnSend() {
        return vibrateOnSend;
    }

    public void setVibrateOnSend(boolean vibrateOnSend) {
        this.vibrateOnSend = vibrateOnSend;
    }
}
