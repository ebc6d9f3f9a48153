/*
 * Realm-persisted record for one switchable module. It holds labels, code settings (a code-wheel
 * letter and number, or a learn-code index), a dim level, and links to an image, a device, timers,
 * group links and scenario presets. Static helpers create modules with defaults, find them by id,
 * cascade removal through dependent objects, and turn stored code and dim values into display
 * strings. Fields marked @Ignore are not persisted, so groups and scenarios are rebuilt from the
 * link lists on each call. The creators and removeFromRealm change the Realm, so callers run them
 * inside a write transaction.
 */
package ch.landazo.btswitch.models.module;

import android.content.Context;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.Arrays;
import java.util.UUID;

public class Module extends RealmObject
{
    /*
     * Constants
     */
    @Ignore
    private static final String TAG = "Module";

    /**
     * Code-type values stored in codeType. getCodeString and isDimmable branch on them.
     */
    @Ignore
    public static final int TYPE_CODEWHEEL = 1;
    @Ignore
    public static final int TYPE_LEARNCODE = 2;

    /**
     * Sixteen code-wheel letters and sixteen code-wheel numbers, with the numbers as unpadded
     * strings.
     */
    @Ignore
    public static final String[] CODEWHEEL_LETTERS = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P"};
    @Ignore
    public static final String[] CODEWHEEL_NUMBERS = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
    /**
     * Learn-code indices as strings. getLearnIndexValue maps a stored index to its 1-based
     * position in this array.
     */
    @Ignore
    public static final String[] LEARNCODE_INDICES = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};

    /**
     * Top of the integer dim scale, so a dimLevel of 1.0 maps to step 15.
     */
    @Ignore
    public static final int DIMLEVEL_MAX = 15;

    /**
     * Names of persisted fields, for use in Realm queries and field lookups.
     */
    @Ignore
    public static final String FIELD_TIMERS = "timers";
    @Ignore
    public static final String FIELD_GROUP2MODULES = "group2Modules";
    @Ignore
    public static final String FIELD_PRESETS = "presets";
    @Ignore
    public static final String FIELD_OFF_LABEL = "offLabel";
    @Ignore
    public static final String FIELD_ON_LABEL = "onLabel";
    @Ignore
    public static final String FIELD_IMAGE = "moduleImage";

    @Deprecated
    @Ignore
    public static final String FIELD_POSITION = "position";

    /*
     * Static methods
     */

    public static Module createInRealm(Realm realm, Context context)
    {
        return createInRealmWithId(realm, null, context);
    }

    /**
     * Uses the given id, or a random UUID string when id is null. The dim level defaults to 0.5,
     * and the on and off labels come from the context's string resources. Nothing else is set, so
     * codeType starts at 0, which matches neither TYPE constant.
     */
    public static Module createInRealmWithId(Realm realm, String id, Context context)
    {
        Settings settings = realm.where(Settings.class).findFirst();

        Module module = realm.createObject(Module.class);
        module.setId(id != null ? id : UUID.randomUUID().toString());

        module.setDimLevel(0.5f);
        module.setOnLabel(context.getResources().getString(R.string.module_action_on));
        module.setOffLabel(context.getResources().getString(R.string.module_action_off));

        return module;
    }

    public static void removeFromRealm(Module module)
    {
        // Removes dependants first (the module's own image, each timer, each group link, each
        // scenario preset) and only then the module itself.
        Image image = module.getModuleImage();
        if (image != null) Image.removeFromRealm(image);
        // Each link list is copied to an array before iterating, because the removal calls may
        // shrink the live list being walked.
        for (Timer timer : module.getTimers().toArray(new Timer[0])) Timer.removeFromRealm(timer);
        for (Group2Module g2m : module.getGroup2Modules().toArray(new Group2Module[0]))
            Group.detachModule(g2m.getGroup(), module);
        for (Preset preset : module.getPresets().toArray(new Preset[0]))
            Scenario.removePreset(preset.getScenario(), module);
        module.removeFromRealm();
    }

    public static Module getById(String id, Realm realm)
    {
        return realm.where(Module.class).equalTo("id", id).findFirst();
    }

    /**
     * Creates a module, with this same id, only when the lookup misses, so repeated calls with one
     * id yield one module.
     */
    public static Module getByIdOrCreate(String id, Realm realm, Context context)
    {
        Module module = getById(id, realm);
        if (module == null) {
            module = createInRealmWithId(realm, id, context);
        }

        return module;
    }

    /**
     * Unlike the instance getImage, this always reads the device's image and ignores any
     * module-specific image.
     */
    public static Image getImage(Module module)
    {
        return module.getDevice().getImage();
    }

    public static String getWheelNumberString(Module module)
    {
        // Left-pads a single-character value with a zero, so "7" becomes "07" while "12" stays as
        // it is.
        String wn = module.getWheelNumber();
        if (wn.length() == 1) wn = String.format("0%s", wn);
        return wn;
    }

    public static String getCodeString(Module module)
    {
        String s = "";
        // A code-wheel module gives its letter followed by its number, e.g. "C" and "7" give "C7".
        // A learn-code module gives its index. Any other type returns the empty string.
        switch (module.getCodeType()) {
            case Module.TYPE_CODEWHEEL:
                s = module.getWheelLetter() + module.getWheelNumber();
                break;
            case Module.TYPE_LEARNCODE:
                s = module.getLearnIndex();
                break;
        }

        return s;
    }

    public static String getLearnIndexString(Module module)
    {
        String li = module.getLearnIndex();
        if (li.length() == 1) li = String.format("0%s", li);
        return li;
    }

    public static int getLearnIndexValue(Module module)
    {
        // Position of the stored index in LEARNCODE_INDICES, plus one. "1" gives 1, "16" gives 16,
        // and an index not in the list gives 0.
        return Arrays.asList(LEARNCODE_INDICES).indexOf(module.getLearnIndex()) + 1;
    }

    public static int getDimLevelValue(float dimLevel)
    {
        // Scales the fraction by DIMLEVEL_MAX and rounds with halves going up, so 0.5 gives 7.5
        // and then 8.
        return Math.round(Module.DIMLEVEL_MAX * dimLevel);
    }

    public static String getDimLevelString(float dimLevel)
    {
        // Shows the step one-based and two digits wide: 0.0 gives "01", 0.5 gives "09", and 1.0
        // gives "16".
        return String.format("%02d", getDimLevelValue(dimLevel) + 1);
    }

    /*
     * Object
     */

    private String id;
    private String label;
    private String offLabel;
    private String onLabel;

    /**
     * Holds TYPE_CODEWHEEL or TYPE_LEARNCODE. This decides whether the wheel fields or learnIndex
     * identify the module.
     */
    private int codeType;
    private String wheelLetter;
    private String wheelNumber;
    private String learnIndex;
    private float dimLevel;

    /**
     * Optional module-specific image. When it is null, getImage falls back to the device's image.
     */
    private Image moduleImage;
    private Device device;

    private RealmList<Timer> timers;
    private RealmList<Group2Module> group2Modules;
    private RealmList<Preset> presets;

    /**
     * Not persisted. The matching methods compute their values on each call and never read these
     * fields.
     */
    @Ignore
    private Image image;
    @Ignore
    private Group[] groups;
    @Ignore
    private Scenario[] scenarios;
    @Ignore
    private boolean isDimmable;

    /*
     * Methods
     */

    public boolean isDimmable()
    {
        // Dimming needs both the device's dimmable capability and learn-code addressing, so a
        // code-wheel module is never dimmable.
        return getDevice().getCapDimmable() && getCodeType() == TYPE_LEARNCODE;
    }

    /*
     * Getter and setter
     */

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public int getCodeType()
    {
        return codeType;
    }

    public void setCodeType(int codeType)
    {
        this.codeType = codeType;
    }

    public String getWheelLetter()
    {
        return wheelLetter;
    }

    public void setWheelLetter(String wheelLetter)
    {
        this.wheelLetter = wheelLetter;
    }

    public String getWheelNumber()
    {
        return wheelNumber;
    }

    public void setWheelNumber(String wheelNumber)
    {
        this.wheelNumber = wheelNumber;
    }

    public String getLearnIndex()
    {
        return learnIndex;
    }

    public void setLearnIndex(String learnIndex)
    {
        this.learnIndex = learnIndex;
    }

    public float getDimLevel()
    {
        return dimLevel;
    }

    public void setDimLevel(float dimLevel)
    {
        this.dimLevel = dimLevel;
    }

    public Device getDevice()
    {
        return device;
    }

    public void setDevice(Device device)
    {
        this.device = device;
    }

    public RealmList<Timer> getTimers()
    {
        return timers;
    }

    public void setTimers(RealmList<Timer> timers)
    {
        this.timers = timers;
    }

    public RealmList<Group2Module> getGroup2Modules()
    {
        return group2Modules;
    }

    public void setGroup2Modules(RealmList<Group2Module> groups)
    {
        this.group2Modules = groups;
    }

    public RealmList<Preset> getPresets()
    {
        return presets;
    }

    public void setPresets(RealmList<Preset> presets)
    {
        this.presets = presets;
    }

    public void setOffLabel(String offLabel)
    {
        this.offLabel = offLabel;
    }

    public String getOffLabel()
    {
        return offLabel;
    }

    public String getOnLabel()
    {
        return onLabel;
    }

    public void setOnLabel(String onLabel)
    {
        this.onLabel = onLabel;
    }

    public Image getModuleImage()
    {
        return moduleImage;
    }

    public void setModuleImage(Image moduleImage)
    {
        this.moduleImage = moduleImage;
    }

    public Image getImage()
    {
        // Prefers the module's own image and falls back to the image of the linked device.
        Image image = getModuleImage();
        if (image == null) {
            image = getDevice().getImage();
        }

        return image;
    }

    public Group[] getGroups()
    {
        RealmList<Group2Module> group2Modules = getGroup2Modules();

        // Builds a new array on each call, with one entry per Group2Module link in list order. Two
        // links to one group give that group twice.
        Group[] groups = new Group[group2Modules.size()];
        for (int i = 0; i < group2Modules.size(); i++) {
            groups[i] = group2Modules.get(i).getGroup();
        }

        return groups;
    }

    public Scenario[] getScenarios()
    {
        RealmList<Preset> presets = getPresets();

        // Follows the same pattern as getGroups: one scenario per preset, in preset order. A
        // module with two presets in one scenario lists that scenario twice.
        Scenario[] scenarios = new Scenario[presets.size()];
        for (int i = 0; i < presets.size(); i++) {
            scenarios[i] = presets.get(i).getScenario();
        }

        return scenarios;
    }
}
