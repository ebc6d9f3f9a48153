/*
 * Carries one group between its Realm form and its JSON form. GroupSerializer writes the id, the
 * name (never for the all-group), the image id, the ids of attached modules sorted by position,
 * and each flag only when it is true. restoreToRealm reads those keys back, finds or creates the
 * group by id, and relinks the image and modules by id, so images and modules must already be
 * restored.
 */
package ch.landazo.btswitch.models.json;

import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BackupGroup {

    public final static String FIELD_ID = "id";
    private String id;

    public final static String FIELD_IMAGE = "imageKey";
    private String imageKey;

    public final static String FIELD_NAME = "name";
    private String name;

    public final static String FIELD_MODULES = "modules";
    private List<String> modules;

    public final static String FIELD_ISALLGROUP = "isAllGroup";
    private boolean isAllGroup;

    public final static String FIELD_ISACTIVEGROUP = "isActiveGroup";
    private boolean isActiveGroup;

    /**
     * The flags are primitive booleans, so a flag the serializer left out because it was false
     * reads back as false.
     */
    public Group restoreToRealm(Realm target) {
        Group group = Group.getByIdOrCreate(this.getId(), target);
        // The all-group keeps whatever name the found or created group has, matching the
        // serializer, which never writes one for it.
        if (this.getName() != null && !this.isAllGroup()) {
            group.setName(this.getName());
        }
        // A null or empty key leaves the group's image as it is.
        if (this.getImageKey() != null && this.getImageKey().length() > 0) {
            Image image = Image.getById(this.getImageKey(), target);
            group.setImage(image);
        }
        Module module;
        // The modules list must be present, since a for-each over null throws
        // NullPointerException; the serializer always writes the array, even empty. Ids with no
        // module, such as those skipped for an unknown device, are dropped, and the rest are
        // attached in list order, which is their saved position order.
        for (String id : this.getModules()) {
            module = Module.getById(id, target);
            if (module != null) {
                Group.attachModule(group, module, target);
            }
        }
        // Set after the modules are attached; false is written as well as true, unlike in the
        // JSON.
        group.setAllGroup(this.isAllGroup());
        group.setActiveGroup(this.isActiveGroup());
        return group;
    }

    protected static class GroupSerializer implements JsonSerializer<Group> {

        public JsonElement serialize(Group src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty(FIELD_ID, src.getId());
            if (!src.isAllGroup()) {
                obj.addProperty(FIELD_NAME, src.getName());
            }
            Image image = src.getImage();
            if (image != null) {
                obj.addProperty(FIELD_IMAGE, image.getId());
            }
            Group2Module[] g2m = src.getGroup2Modules().toArray(new Group2Module[0]);
            // Three-way comparison without subtraction, so extreme positions cannot overflow.
            // Example: links at positions 2, 0, 1 sort to 0, 1, 2, and their module ids are
            // written in that order.
            Arrays.sort(g2m, new Comparator<Group2Module>() {
                @Override
                public int compare(Group2Module lhs, Group2Module rhs) {
                    int lhsp = lhs.getPosition();
                    int rhsp = rhs.getPosition();
                    return lhsp < rhsp ? -1 : (lhsp > rhsp) ? 1 : 0;
                }
            });
            JsonArray modules = new JsonArray();
            for (Group2Module module : g2m) {
                // Each link must have a module, or getModule().getId() throws
                // NullPointerException.
                modules.add(new JsonPrimitive(module.getModule().getId()));
            }
            obj.add(FIELD_MODULES, modules);
            // Written only when true; restoreToRealm treats an absent flag as false.
            if (src.isAllGroup()) {
                obj.addProperty(FIELD_ISALLGROUP, true);
            }
            if (src.isActiveGroup()) {
                obj.addProperty(FIELD_ISACTIVEGROUP, true);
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

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getModules() {
        return modules;
    }

    public void setModules(List<String> modules) {
        this.modules = modules;
    }

    public boolean isAllGroup() {
        return isAllGroup;
    }

    public void setIsAllGroup(boolean isAllGroup) {
        this.isAllGroup = isAllGroup;
    }

    public boolean isActiveGroup() {
        return isActiveGroup;
    }

    public void setIsActiveGroup(boolean isActiveGroup) {
        this.isActiveGroup = isActiveGroup;
    }
}
