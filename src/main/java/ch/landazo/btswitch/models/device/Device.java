/*
 * Realm model for one kind of switchable device, filled from resource arrays by DeviceMigration
 * and found by its string key. It stores manufacturer, model name, a form code, a type code and
 * four capability flags, plus a link to an Image. Fields marked @Ignore are constants kept out of
 * the stored schema. Devices that use the default picture all point at one Image row with a fixed
 * id.
 */
package ch.landazo.btswitch.models.device;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.image.Image;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class Device extends RealmObject {
    /**
     * DeviceMigration compares each device's image resource with this value to decide whether to
     * attach the shared default image.
     */
    @Ignore
    public static final int DEFAULT_IMAGE_RES = R.drawable.device_default;
    @Ignore
    protected static final String DEFAULT_IMAGE_ID = "defaultDeviceImage";

    /**
     * Lower-cased identifier that DeviceMigration builds from the package name and the resource
     * entry name; getByKey matches it exactly.
     */
    private String key;
    private String manufacturer;
    private String name;
    /**
     * Holds one of the FORM_ codes; DeviceMigration stores FORM_SPECIAL when the resource gives
     * none.
     */
    private int form;
    /**
     * Holds one of the TYPE_ codes; DeviceMigration stores TYPE_SPECIAL when the resource gives
     * none.
     */
    private int type;

    private boolean capCodewheel;
    private boolean capCodewheelGroup;
    private boolean capLearncode;
    private boolean capDimmable;

    private Image image;

    /**
     * Adapter forms lie in the 100s and inset forms in the 200s, and each _SPECIAL variant ends in
     * 90.
     */
    @Ignore
    public static final int FORM_ADAPTER = 100;
    @Ignore
    public static final int FORM_INSET = 200;
    @Ignore
    public static final int FORM_POWER_STRIP = 110;
    @Ignore
    public static final int FORM_LAMP_SOCKET = 120;
    @Ignore
    public static final int FORM_ADAPTER_SPECIAL = 190;
    @Ignore
    public static final int FORM_INSET_SPECIAL = 290;
    @Ignore
    public static final int FORM_SPECIAL = 900;

    /**
     * Each type code is a single distinct bit: 1, 2, 4 and 0x8000.
     */
    @Ignore
    public static final int TYPE_SWITCH = 0x01;
    @Ignore
    public static final int TYPE_DIMMER = 0x02;
    @Ignore
    public static final int TYPE_JALOUSIE = 0x04;
    @Ignore
    public static final int TYPE_SPECIAL = 0x8000;

    /**
     * These match the stored field names, for use in Realm queries on form and type.
     */
    @Ignore
    public static final String FIELD_TYPE = "type";
    @Ignore
    public static final String FIELD_FORM = "form";

    /**
     * Returns null when no device has that key, and the first match if keys repeat.
     */
    public static Device getByKey(String key, Realm realm) {
        return realm.where(Device.class).equalTo("key", key).findFirst();
    }

    /**
     * Finds the shared default image by its fixed id; the result stays null until DeviceMigration
     * has created it.
     */
    public static Image getDefaultImage(Realm realm) {
        return realm.where(Image.class).equalTo("id", DEFAULT_IMAGE_ID).findFirst();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getCapCodewheel() {
        return capCodewheel;
    }

    public void setCapCodewheel(boolean capCodewheel) {
        this.capCodewheel = capCodewheel;
    }

    public boolean getCapCodewheelGroup() {
        return capCodewheelGroup;
    }

    public void setCapCodewheelGroup(boolean capCodewheelGroup) {
        this.capCodewheelGroup = capCodewheelGroup;
    }

    public boolean getCapLearncode() {
        return capLearncode;
    }

    public void setCapLearncode(boolean capLearncode) {
        this.capLearncode = capLearncode;
    }

    public boolean getCapDimmable() {
        return capDimmable;
    }

    public void setCapDimmable(boolean capDimmable) {
        this.capDimmable = capDimmable;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public int getForm() {
        return form;
    }

    public void setForm(int form) {
        this.form = form;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
