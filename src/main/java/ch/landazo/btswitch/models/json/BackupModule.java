/*
 * Carries one module between Realm and JSON. ModuleSerializer writes the module's fields, its
 * device key with any prefix up to the first slash removed, and its image id. restoreToRealm
 * rebuilds the device key with this app's package name, skips the module if no such device exists,
 * and otherwise finds or creates the module under the saved id and copies the fields over. The
 * image is looked up by id, so images must be restored first.
 */
package ch.landazo.btswitch.models.json;

import android.content.Context;
import android.util.Log;

import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;
import io.realm.annotations.Ignore;

import java.lang.reflect.Type;

@SuppressWarnings("WeakerAccess")
public class BackupModule {

    @Ignore
    private static final String TAG = "BackupModule";

    @Ignore
    public final static String FIELD_ID = "id";
    private String id;

    @Ignore
    public final static String FIELD_LABEL = "label";
    private String label;

    @Ignore
    public final static String FIELD_CODETYPE = "codeType";
    private int codeType;

    @Ignore
    public final static String FIELD_WHEELLETTER = "wheelLetter";
    private String wheelLetter;

    @Ignore
    public final static String FIELD_WHEELNUMBER = "wheelNumber";
    private String wheelNumber;

    @Ignore
    public final static String FIELD_LEARNINDEX = "learnIndex";
    private String learnIndex;

    @Ignore
    public final static String FIELD_DIMLEVEL = "dimLevel";
    private float dimLevel;

    @Ignore
    public final static String FIELD_DEVICE_KEY = "deviceKey";
    private String deviceKey;

    @Ignore
    public final static String FIELD_ON_LABEL = "onLabel";
    private String onLabel;

    @Ignore
    public final static String FIELD_OFF_LABEL = "offLabel";
    private String offLabel;

    @Ignore
    public final static String FIELD_IMAGE = "imageKey";
    private String imageKey;

    /**
     * Returns null when the module is skipped. A missing deviceKey throws NullPointerException at
     * contains. The key is cut the same way the serializer cuts it, so both forms work: "a/b" and
     * "b" both become "<package>/b", and "a/b/c" becomes "<package>/b/c".
     */
    public Module restoreToRealm(Realm target, Context context) {
        Module module = null;
        String deviceKey = this.getDeviceKey();
        if (deviceKey.contains("/")) {
            deviceKey = deviceKey.substring(deviceKey.indexOf("/")+1);
        }
        Device device = Device.getByKey(context.getPackageName() + "/" + deviceKey, target);
        if (device == null) {
            // Skip modules for devices that are not present in this app
            Log.v(TAG, "SKipping module: " + this.getId());
            // Nothing is created, so groups that list this id find no module and leave it out.
            return null;
        }
        module = Module.getById(this.getId(), target);
        if (module == null) {
            // Created under the backup's id so groups and other entries that refer to this id find
            // it.
            module = Module.createInRealmWithId(target, this.getId(), context);
        }
        module.setDevice(device);
        // codeType and dimLevel are primitives, so a missing key restores as 0.
        module.setCodeType(this.getCodeType());
        module.setDimLevel(this.getDimLevel());
        module.setLabel(this.getLabel());
        module.setLearnIndex(this.getLearnIndex());
        module.setWheelLetter(this.getWheelLetter());
        module.setWheelNumber(this.getWheelNumber());
        // A null label, whether absent or written as null, leaves the label the new or found
        // module already has.
        if (this.getOnLabel() != null) {
            module.setOnLabel(this.getOnLabel());
        }
        if (this.getOffLabel() != null) {
            module.setOffLabel(this.getOffLabel());
        }
        String imageId = this.getImageKey();
        // A null or empty key leaves the module's image as it is.
        if (imageId != null && imageId.length() > 0) {
            Image image = Image.getById(imageId, target);
            module.setModuleImage(image);
        }
        return module;
    }

    protected static class ModuleSerializer implements JsonSerializer<Module> {

        public JsonElement serialize(Module src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty(FIELD_ID, src.getId());
            obj.addProperty(FIELD_LABEL, src.getLabel());
            obj.addProperty(FIELD_CODETYPE, src.getCodeType());
            obj.addProperty(FIELD_WHEELLETTER, src.getWheelLetter());
            obj.addProperty(FIELD_WHEELNUMBER, src.getWheelNumber());
            obj.addProperty(FIELD_LEARNINDEX, src.getLearnIndex());
            obj.addProperty(FIELD_DIMLEVEL, src.getDimLevel());
            // Every module must have a device here, or getKey throws NullPointerException. Cutting
            // up to the first slash keeps the package name out of the saved key, and restore
            // prefixes the current one.
            String deviceKey = src.getDevice().getKey();
            if (deviceKey.contains("/")) {
                deviceKey = deviceKey.substring(deviceKey.indexOf("/")+1);
            }
            obj.addProperty(FIELD_DEVICE_KEY, deviceKey);
            obj.addProperty(FIELD_ON_LABEL, src.getOnLabel());
            obj.addProperty(FIELD_OFF_LABEL, src.getOffLabel());
            Image image = src.getModuleImage();
            // imageKey is written only when an image is set, so restoreToRealm finds none and
            // leaves the image as it is.
            if (image != null){
                obj.addProperty(FIELD_IMAGE, image.getId());
            }
            return obj;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public String getWheelLetter() {
        return wheelLetter;
    }

    public void setWheelLetter(String wheelLetter) {
        this.wheelLetter = wheelLetter;
    }

    public String getWheelNumber() {
        return wheelNumber;
    }

    public void setWheelNumber(String wheelNumber) {
        this.wheelNumber = wheelNumber;
    }

    public String getLearnIndex() {
        return learnIndex;
    }

    public void setLearnIndex(String learnIndex) {
        this.learnIndex = learnIndex;
    }

    public float getDimLevel() {
        return dimLevel;
    }

    public void setDimLevel(float dimLevel) {
        this.dimLevel = dimLevel;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getOnLabel() {
        return onLabel;
    }

    public void setOnLabel(String onLabel) {
        this.onLabel = onLabel;
    }

    public String getOffLabel() {
        return offLabel;
    }

    public void setOffLabel(String offLabel) {
        this.offLabel = offLabel;
    }

    /**
     * Image id, matched with Image.getById during restore; empty or null means no image.
     */
    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }
}
