/*
 * Carries app settings between a backup's JSON and the single Settings object in a Realm.
 * restoreToRealm fetches that object, creating it first if it is absent. It then spreads the
 * four-character password over four one-character fields and copies the flags across.
 * SettingsSerializer does the reverse: it joins the four fields into one password string and
 * writes the two boolean flags.
 */
package ch.landazo.btswitch.models.json;

import ch.landazo.btswitch.models.settings.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;
import io.realm.annotations.Ignore;

import java.lang.reflect.Type;

public class BackupSettings {
	@Ignore
	public static final String FIELD_PASSWORD = "password";
	@Ignore
	public static final String FIELD_AUTOSYNC_TIMERS = "autoSyncTimersEnabled";
	@Ignore
	public static final String FIELD_LAST_SWITCH_NAME = "lastSwitchName";
	@Ignore
	public static final String FIELD_VIBRATE_ON_SEND = "vibrateOnSend";
	
	/**
	 * Default used when the JSON has no password; restore needs at least four characters in this
	 * value.
	 */
	private String password = "AAAA";
	private boolean autoSyncTimersEnabled = false;
	private String lastSwitchName = null;
	private boolean vibrateOnSend = false;
	
	public BackupSettings() {
	}

	/**
	 * The password must be non-null and have at least four characters, otherwise charAt throws
	 * before any flag is copied. Characters past the fourth are ignored. Example: "1234" sets pwd1
	 * to "1", pwd2 to "2", pwd3 to "3" and pwd4 to "4".
	 */
	public Settings restoreToRealm(Realm realm) {
        Settings settings = Settings.getInstance(realm);
        if (settings == null) { // only initialize if it doesn't exist yet
			Settings.init(realm);
			settings = Settings.getInstance(realm);
        }
        final String password = this.getPassword();
		settings.setPwd1(String.valueOf(password.charAt(0)));
		settings.setPwd2(String.valueOf(password.charAt(1)));
		settings.setPwd3(String.valueOf(password.charAt(2)));
		settings.setPwd4(String.valueOf(password.charAt(3)));
		settings.setAutoSyncTimersEnabled(this.isAutoSyncTimersEnabled());
        // The serializer never writes lastSwitchName, so it stays null and the stored name is kept.
        if (this.getLastSwitchName() != null) // ignore if there was no last switch name
            settings.setLastSwitchName(this.getLastSwitchName());
		settings.setVibrateOnSend(this.isVibrateOnSend());
		return settings;
	}

	public String getPassword() {
		return this.password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isAutoSyncTimersEnabled() {
		return this.autoSyncTimersEnabled;
	}
	public void setAutoSyncTimersEnabled(boolean enabled) {
		this.autoSyncTimersEnabled = enabled;
	}
	public String getLastSwitchName() {
        return this.lastSwitchName;
	}
	public void setLastSwitchName(String name) {
        this.lastSwitchName = name;
	}
	public boolean isVibrateOnSend() {
		return this.vibrateOnSend;
	}
	public void setVibrateOnSend(boolean vibrate) {
		this.vibrateOnSend = vibrate;
	}

	protected static class SettingsSerializer implements JsonSerializer<Settings> {
		@Override
		public JsonElement serialize(Settings src, Type srcType, JsonSerializationContext context) {
			// Save the settings' attributes
			final JsonObject jsonSettings = new JsonObject();
			// Concatenates the four fields in order, so restoring this string puts each character
			// back into its own field.
			jsonSettings.addProperty(FIELD_PASSWORD, src.getPwd1() + src.getPwd2() + src.getPwd3() + src.getPwd4());
			jsonSettings.addProperty(FIELD_AUTOSYNC_TIMERS, src.isAutoSyncTimersEnabled());
			jsonSettings.addProperty(FIELD_VIBRATE_ON_SEND, src.isVibrateOnSend());
			return jsonSettings;
		}
	}
}
