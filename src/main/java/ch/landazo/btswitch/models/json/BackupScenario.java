/*
 * Rebuilds a scenario in a Realm from its backup form, and writes live scenarios out as JSON.
 * restoreToRealm creates the scenario under its saved id and sets its name. It then adds a preset
 * for each backed-up preset whose module exists in the Realm, and finally links the image by key.
 * ScenarioSerializer writes the id and name, writes an image key only when an image is set, and
 * writes the presets sorted by position, handing the array to the serialization context.
 */
package ch.landazo.btswitch.models.json;

import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;
import io.realm.annotations.Ignore;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BackupScenario {
    @Ignore
	public static final String FIELD_ID = "id";
    @Ignore
	public static final String FIELD_NAME = "name";
    @Ignore
	public static final String FIELD_IMAGE = "imageKey";
    @Ignore
	public static final String FIELD_PRESETS = "presets";

    private String id;
    private String name;
    private String imageKey;
    private List<BackupPreset> presets;

	public BackupScenario() {}

	/**
	 * Presets are added in list order, which after a round trip through the serializer is
	 * ascending position. Presets whose moduleKey matches no module are dropped without notice, so
	 * a scenario can come back with fewer presets than were saved.
	 */
	public Scenario restoreToRealm(Realm realm) {
		final Scenario scenario = Scenario.createInRealm(realm, this.getId());
		scenario.setName(this.getName());
		final List<BackupPreset> presets = this.getPresets();
		if (presets != null) { // presets are optional
			for (BackupPreset backupPreset : presets) {
				final Module module = Module.getById(backupPreset.getModuleKey(), realm);
				if (module != null) { // ignore presets referring to non-existing modules
					final Preset preset = Scenario.addPreset(scenario, module, realm);
					preset.setAction(backupPreset.getAction());
					preset.setDimLevel(backupPreset.getDimLevel());
				}
			}
		}
        final String imageKey = this.getImageKey();
        // A null or empty key skips the lookup entirely, so the scenario's image is not touched in
        // that case.
        if (imageKey != null && imageKey.length() > 0) {
            final Image image = realm.where(Image.class).equalTo("id", imageKey).findFirst();
            scenario.setImage(image); // If the image was not found, set it to null
        }
		return scenario;
	}

	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImageKey() {
		return this.imageKey;
	}
	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}
	public List<BackupPreset> getPresets() {
		return this.presets;
	}
	public void setPresets(List<BackupPreset> presets) {
		this.presets = presets;
	}

	protected static class ScenarioSerializer implements JsonSerializer<Scenario> {
		@Override
		public JsonElement serialize(Scenario src, Type srcType, JsonSerializationContext context) {
			// Save the scenario's attributes
			final JsonObject jsonScenario = new JsonObject();
			jsonScenario.addProperty(FIELD_ID, src.getId());
			jsonScenario.addProperty(FIELD_NAME, src.getName());
			final Image image = src.getImage();
			if (image != null) { // Don't bother serializing the imageKey if there is no image
				jsonScenario.addProperty(FIELD_IMAGE, image.getId());
			}
			// Save the scenario's presets
			final Preset[] presets = src.getPresets().toArray(new Preset[0]);
			if (presets.length > 0) { // Don't bother serializing presets if there are none
				// Normalize preset order in JSON by position
				Arrays.sort(presets, new Comparator<Preset>() {
					@Override
					public int compare(Preset lhs, Preset rhs) {
						final int lhsp = lhs.getPosition();
						final int rhsp = rhs.getPosition();
						// Compares the values instead of subtracting them, so large positions
						// cannot overflow. Example: positions 3 and 1 give 1, which places the
						// preset at position 1 first.
						return (lhsp < rhsp ? -1 : (lhsp > rhsp ? 1 : 0));
					}
				});
				jsonScenario.add(FIELD_PRESETS, context.serialize(presets));
			}
			return jsonScenario;
		}
	}
}
