/*
 * Persists a timer for one module. It holds an on time and an off time as hour and minute, each
 * behind its own flag, plus security and repeat switches and a seven-byte array of per-weekday
 * flags. The static helpers look up, create and delete timers and keep the module's timers list in
 * step with the timer's module link. attachModule moves a timer from its old module to the new
 * one, and removeFromRealm unlinks a timer before deleting it. The weekday accessors read or write
 * one byte of the array, by int index or by Weekday, and store the array back through the setter.
 * Creating or changing objects needs an open Realm write transaction.
 */
package ch.landazo.btswitch.models.timer;

import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.UUID;

public class Timer extends RealmObject {

    // FIELDS
    @Ignore
    public static final String FIELD_ID = "id";
    @Ignore
    public static final String FIELD_POSITION = "position";
    @Ignore
    public static final String FIELD_LABEL = "label";
    @Ignore
    public static final String FIELD_MODULE = "module";
    @Ignore
    public static final String FIELD_TURNS_ON = "turnsOn";
    @Ignore
    public static final String FIELD_ON_HOUR = "onHour";
    @Ignore
    public static final String FIELD_ON_MINUTE = "onMinute";
    @Ignore
    public static final String FIELD_TURNS_OFF = "turnsOff";
    @Ignore
    public static final String FIELD_OFF_HOUR = "offHour";
    @Ignore
    public static final String FIELD_OFF_MINUTE = "offMinute";
    @Ignore
    public static final String FIELD_SECURITY_ENABLED = "securityEnabled";
    @Ignore
    public static final String FIELD_REPEAT_ENABLED = "repeatEnabled";
    @Ignore
    public static final String FIELD_ACTIVE_WEEKDAYS = "activeWeekdays";

    // VALUES
    @Ignore
    public static final byte OFF = 0x00;
    @Ignore
    public static final byte ON = 0x01;

    // FIELDS
    private String id;
    private int position;
    private String label;
    private Module module;
    private boolean turnsOn;
    private int onHour;
    private int onMinute;
    private boolean turnsOff;
    private int offHour;
    private int offMinute;
    /**
     * Security and repeat both start switched off.
     */
    private boolean securityEnabled = false;
    private boolean repeatEnabled = false;
    /**
     * Seven entries, one per weekday index from 0 to 6, each OFF or ON.
     */
    private byte[] activeWeekdays = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    //
    // STATIC HELPER
    //

    public static Timer getById(String id, Realm realm) {
        // Returns the first timer with this id, or null when none matches.
        Timer timer = realm.where(Timer.class).equalTo(FIELD_ID, id).findFirst();

        return timer;
    }

    public static Timer[] getAll(Realm realm) {
        // Copies the query results into a plain array of managed timers, which is empty when there
        // are no timers.
        return realm.where(Timer.class).findAll().toArray(new Timer[0]);
    }

    public static Timer createInRealm(Realm realm) {
        // Passing null makes createInRealmWithId generate a random UUID.
        return createInRealmWithId(realm, null);
    }

    public static Timer createInRealmWithId(Realm realm, String uuid) {
        Settings settings = realm.where(Settings.class).findFirst();
        Timer timer = realm.createObject(Timer.class);

        // A non-null uuid is kept unchanged as the id.
        timer.setId((uuid == null) ? UUID.randomUUID().toString() : uuid);
        // Takes the position from the timer counter in the first Settings object.
        timer.setPosition(Settings.getNextTimerPosition(settings));
        // Sets a fresh all-OFF seven-day array on the managed object, so a new timer is active on
        // no weekday.
        timer.setActiveWeekdays(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});

        return timer;
    }

    public static void removeFromRealm(Timer timer) {
        // A timer with a module is first taken out of that module's timers list. A timer without a
        // module is simply deleted.
        if (timer.getModule() != null)
            timer.getModule().getTimers().remove(timer);
        timer.removeFromRealm();
    }

    public static void attachModule(Timer timer, Module module) {
        // detach from the previous module first
        if (timer.getModule() != null)
            timer.getModule().getTimers().remove(timer);

        // Links both ways: the timer points at the module, and the module's list gains the timer.
        // Attaching to the same module again removes and then re-adds it, so it ends up once, at
        // the end of the list.
        timer.setModule(module);
        module.getTimers().add(timer);
    }

    public static void detachModule(Timer timer, Module module) {
        // Works from the timer's current module link, which must not be null here. Afterwards the
        // timer has no module.
        timer.getModule().getTimers().remove(timer);
        timer.setModule(null);
    }

    //
    // GETTER / SETTER
    //

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public boolean isTurnsOn() {
        return turnsOn;
    }

    public void setTurnsOn(boolean turnsOn) {
        this.turnsOn = turnsOn;
    }

    public int getOnHour() {
        return onHour;
    }

    public void setOnHour(int onHour) {
        this.onHour = onHour;
    }

    public int getOnMinute() {
        return onMinute;
    }

    public void setOnMinute(int onMinute) {
        this.onMinute = onMinute;
    }

    public boolean isTurnsOff() {
        return turnsOff;
    }

    public void setTurnsOff(boolean turnsOff) {
        this.turnsOff = turnsOff;
    }

    public int getOffHour() {
        return offHour;
    }

    public void setOffHour(int offHour) {
        this.offHour = offHour;
    }

    public int getOffMinute() {
        return offMinute;
    }

    public void setOffMinute(int offMinute) {
        this.offMinute = offMinute;
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public void setSecurityEnabled(boolean securityEnabled) {
        this.securityEnabled = securityEnabled;
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public void setRepeatEnabled(boolean repeatEnabled) {
        this.repeatEnabled = repeatEnabled;
    }

    public byte[] getActiveWeekdays() {
        return activeWeekdays;
    }

    public void setActiveWeekdays(byte[] activeWeekdays) {
        this.activeWeekdays = activeWeekdays;
    }

    public static boolean getActiveWeekday(Timer timer, int weekday) {
        byte[] wd = timer.getActiveWeekdays();
        // The index must be between 0 and 6 for the seven-entry array. Any byte other than ON
        // reads as inactive.
        return wd[weekday] == ON;
    }

    public static boolean getActiveWeekday(Timer timer, Weekday weekday) {
        // Maps the Weekday to its array index through getValue.
        return getActiveWeekday(timer, weekday.getValue());
    }

    public static void setActiveWeekday(Timer timer, int weekday, boolean state) {
        byte[] wd = timer.getActiveWeekdays();
        // Writes one entry, then stores the whole array back through the setter. For example,
        // index 2 with true sets wd[2] to 1 and leaves the other six bytes as they were.
        wd[weekday] = state ? ON : OFF;

        timer.setActiveWeekdays(wd);
    }

    public static void setActiveWeekday(Timer timer, Weekday weekday, boolean state) {
        // Same as the int overload, with the index taken from weekday.getValue().
        setActiveWeekday(timer, weekday.getValue(), state);
    }
}
