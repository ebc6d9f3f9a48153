/*
 * Holds one scenario preset as read from a backup's JSON, and writes live Preset objects back out
 * as JSON. The action is kept in its text form ("on", "off", "dim") and becomes a number only when
 * read through getAction. PresetSerializer maps a Preset's action back to the same strings. The
 * dim level is written only with dim actions, so other presets restore with the default level.
 */
package ch.landazo.btswitch.models.json;

import ch.landazo.btswitch.models.scenarios.Preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class BackupPreset {
    public static final String FIELD_MODULE = "moduleKey";
    public static final String FIELD_ACTION = "action";
    public static final String FIELD_DIMLEVEL = "dimLevel";

    public static final String ACTION_ON = "on";
    public static final String ACTION_OFF = "off";
    public static final String ACTION_DIM = "dim";

    /**
     * Kept when the JSON has no dimLevel, which is the case for every non-dim preset because the
     * serializer writes the level only for dim. Gson runs the no-arg constructor, so this
     * initializer applies.
     */
    protected static final float DEFAULT_DIMLEVEL = 0.5f;

    private String moduleKey;
    private String action;
    private float dimLevel = DEFAULT_DIMLEVEL;

    public BackupPreset() {
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public void setModuleKey(String moduleKey) {
        this.moduleKey = moduleKey;
    }

    /**
     * Maps the stored text to 1 for "on", 2 for "off" and 3 for "dim"; null or any other text
     * gives 0. Example: "dim" yields 3, and "DIM" yields 0 because equals is case-sensitive.
     */
    public int getAction() {
        int action = 0;
        if (this.action != null) {
            if (this.action.equals(ACTION_ON))
                action = 1;
            else if (this.action.equals(ACTION_OFF))
                action = 2;
            else if (this.action.equals(ACTION_DIM))
                action = 3;
        }
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public float getDimLevel() {
        return dimLevel;
    }

    public void setDimLevel(float dimLevel) {
        this.dimLevel = dimLevel;
    }

    protected static class PresetSerializer implements JsonSerializer<Preset> {
        @Override
        public JsonElement serialize(Preset src, Type typeOfSrc, JsonSerializationContext context) {
            // Save the preset's module and action
            final JsonObject jsonPreset = new JsonObject();
            // The preset must have a module here, or getId() throws NullPointerException; restore
            // uses this id to find the module again.
            jsonPreset.addProperty(FIELD_MODULE, src.getModule().getId());
            if (src.getAction() > 0) { // Don't bother serializing actionless presets
                String action = null;
                switch (src.getAction()) {
                    case Preset.ACTION_ON:
                        action = BackupPreset.ACTION_ON;
                        break;
                    case Preset.ACTION_OFF:
                        action = BackupPreset.ACTION_OFF;
                        break;
                    case Preset.ACTION_DIM:
                        action = BackupPreset.ACTION_DIM;
                        jsonPreset.addProperty(FIELD_DIMLEVEL, src.getDimLevel());
                        break;
                }
                jsonPreset.addProperty(FIELD_ACTION, action);
            }
            return jsonPreset;
        }
    }
}
