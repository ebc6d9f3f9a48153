/*
 * Moves timers between a backup's JSON and a Realm. restoreToRealm looks up the timer's module by
 * id and, only if it is found, creates the timer under its saved id. It then attaches the module
 * and copies the label, weekdays, on/off times and flags. Weekdays are stored in JSON as a string
 * of digits and in a Timer as a byte array with one 0/1 entry per day; restore and the serializer
 * convert between the two forms. TimerSerializer writes the same fields plus the timer's position.
 */
package ch.landazo.btswitch.models.json;

import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.timer.Timer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;
import io.realm.annotations.Ignore;

import java.lang.reflect.Type;

public class BackupTimer {
    private static final String TAG = "BackupTimer"; // logging

    @Ignore
	public static final String FIELD_ID = "id";
    @Ignore
	public static final String FIELD_LABEL = "label";
    @Ignore
	public static final String FIELD_WEEKDAYS = "activeWeekdays";
    @Ignore
	public static final String FIELD_MODULE_ID = "moduleId";
    @Ignore
	public static final String FIELD_ON_ENABLED = "turnsOn";
    @Ignore
	public static final String FIELD_ON_HOUR = "onHour";
    @Ignore
	public static final String FIELD_ON_MINUTE = "onMinute";
    @Ignore
	public static final String FIELD_OFF_ENABLED = "turnsOff";
    @Ignore
	public static final String FIELD_OFF_HOUR = "offHour";
    @Ignore
	public static final String FIELD_OFF_MINUTE = "offMinute";
    @Ignore
	public static final String FIELD_SECURITY_ENABLED = "securityEnabled";
    @Ignore
	public static final String FIELD_REPEAT_ENABLED = "repeatEnabled";
	@Ignore
	public static final String FIELD_POSITION = "position";

    private String id;
    private String label;
    private String moduleId;
    private boolean turnsOn;
    private int onHour;
    private int onMinute;
    private boolean turnsOff;
    private int offHour;
    private int offMinute;
    private boolean securityEnabled;
    private boolean repeatEnabled;
    /**
     * Holds one digit character per day, such as "1100000"; restore requires it to be non-null.
     */
    private String activeWeekdays;

    public BackupTimer() {}

    /**
     * Returns null when no module has the saved moduleId, so callers must handle a null timer. No
     * timer is created in that case, because the module lookup happens first.
     */
    public Timer restoreToRealm(Realm realm) {
		Timer timer = null;
		final Module module = realm.where(Module.class).equalTo("id", this.moduleId).findFirst();
		if (module != null) { // ignore orphan timers
			timer = Timer.createInRealmWithId(realm, this.id);
			Timer.attachModule(timer, module);
			timer.setLabel(this.getLabel());
			final String weekdaysString = this.getActiveWeekdays();
			// Turn the '0'/'1' characters into byte values 0/1
			byte[] weekdayBytes = weekdaysString.getBytes();
			for (int i=0; i<weekdayBytes.length; i++) {
				if (weekdayBytes[i] == '0')
					weekdayBytes[i] = 0;
				else if (weekdayBytes[i] == '1')
					weekdayBytes[i] = 1;
			}
			timer.setActiveWeekdays(weekdayBytes);
			timer.setTurnsOn(this.isTurnsOn());
			timer.setOnHour(this.getOnHour());
			timer.setOnMinute(this.getOnMinute());
			timer.setTurnsOff(this.isTurnsOff());
			timer.setOffHour(this.getOffHour());
			timer.setOffMinute(this.getOffMinute());
			timer.setRepeatEnabled(this.isRepeatEnabled());
			timer.setSecurityEnabled(this.isSecurityEnabled());
		}
		return timer;
	}

	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLabel() {
		return this.label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getModuleId() {
		return this.moduleId;
	}
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
	public boolean isTurnsOn() {
		return this.turnsOn;
	}
	public void setTurnsOn(boolean turnsOn) {
		this.turnsOn = turnsOn;
	}
	public int getOnHour() {
		return this.onHour;
	}
	public void setOnHour(int onHour) {
		this.onHour = onHour;
	}
	public int getOnMinute() {
		return this.onMinute;
	}
	public void setOnMinute(int onMinute) {
		this.onMinute = onMinute;
	}
	public boolean isTurnsOff() {
		return this.turnsOff;
	}
	public void setTurnsOff(boolean turnsOff) {
		this.turnsOff = turnsOff;
	}
	public int getOffHour() {
		return this.offHour;
	}
	public void setOffHour(int offHour) {
		this.offHour = offHour;
	}
	public int getOffMinute() {
		return this.offMinute;
	}
	public void setOffMinute(int offMinute) {
		this.offMinute = offMinute;
	}
	public boolean isSecurityEnabled() {
		return this.securityEnabled;
	}
	public void setSecurityEnabled(boolean securityEnabled) {
		this.securityEnabled = securityEnabled;
	}
	public boolean isRepeatEnabled() {
		return this.repeatEnabled;
	}
	public void setRepeatEnabled(boolean repeatEnabled) {
		this.repeatEnabled = repeatEnabled;
	}
	public String getActiveWeekdays() {
		return this.activeWeekdays;
	}
	public void setActiveWeekdays(String activeWeekdays) {
		this.activeWeekdays = activeWeekdays;
	}

	public class TooManyTimersException extends Exception {
	};

	protected static class TimerSerializer implements JsonSerializer<Timer> {
		@Override
		public JsonElement serialize(Timer src, Type srcType, JsonSerializationContext context) {
			// Save the timer's attributes
			final JsonObject jsonTimer = new JsonObject();
			jsonTimer.addProperty(FIELD_ID, src.getId());
			jsonTimer.addProperty(FIELD_POSITION, src.getPosition());
			jsonTimer.addProperty(FIELD_LABEL, src.getLabel());
			// The timer must have a module, or getId() throws NullPointerException; restore relies
			// on this id to attach the module again.
			jsonTimer.addProperty(FIELD_MODULE_ID, src.getModule().getId());
			jsonTimer.addProperty(FIELD_ON_ENABLED, src.isTurnsOn());
			jsonTimer.addProperty(FIELD_ON_HOUR, src.getOnHour());
			jsonTimer.addProperty(FIELD_ON_MINUTE, src.getOnMinute());
			jsonTimer.addProperty(FIELD_OFF_ENABLED, src.isTurnsOff());
			jsonTimer.addProperty(FIELD_OFF_HOUR, src.getOffHour());
			jsonTimer.addProperty(FIELD_OFF_MINUTE, src.getOffMinute());
			jsonTimer.addProperty(FIELD_SECURITY_ENABLED, src.isSecurityEnabled());
			jsonTimer.addProperty(FIELD_REPEAT_ENABLED, src.isRepeatEnabled());
			// Convert the weekday bytes of the first seven days to a string of digits
			final StringBuffer weekdays = new StringBuffer();
			final byte[] activeWeekdays = src.getActiveWeekdays();
			for (int i=0; i<7; i++)
				weekdays.append(activeWeekdays[i]);
			jsonTimer.addProperty(FIELD_WEEKDAYS, weekdays.toString());
			return jsonTimer;
		}
	}
}
