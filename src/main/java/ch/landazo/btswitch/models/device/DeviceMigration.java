/*
 * Loads the device catalogue bundled as resources into Realm whenever the resource version is
 * newer than the one stored in Settings. migrate opens the default Realm and compares versions. It
 * then calls updateDevices and stores the new version inside one transaction, so the device
 * changes and the version bump are committed together or rolled back together. updateDevices walks
 * an index array of per-device typed arrays and creates or updates one Device per key. Each device
 * gets either the shared default image, which reloadDefaultDeviceImage refreshes first, or an
 * image of its own. The open Realm and the cached default image live in fields shared by these
 * methods.
 */
package ch.landazo.btswitch.models.device;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.settings.Settings;

import io.realm.Realm;
import io.realm.exceptions.RealmMigrationNeededException;

public class DeviceMigration extends MigrationManager.Migration {
    private static final String TAG = "DeviceMigration";
    /**
     * Positions of each value inside a per-device typed array, so every device array must keep
     * this order.
     */
    protected final static int MANUFACTURER_STR = 0;
    protected final static int MODEL_STR = 1;
    protected final static int CODEWHEEL_B = 2;
    protected final static int CODEWHEEL_GRP_B = 3;
    protected final static int LEARNING_B = 4;
    protected final static int DIMMABLE_B = 5;
    protected final static int IMAGE_RES = 6;
    protected final static int FORM_INT = 7;
    protected final static int TYPE_INT = 8;

    /**
     * Cache filled on first lookup by getDefaultDeviceImage and not cleared afterwards.
     */
    private Image defaultDeviceImage;
    /**
     * Set by migrate and used by every other method here, so those methods are meant to run only
     * during migrate.
     */
    private Realm mRealm = null;

    @Override
    public void migrate(Context context) throws MigrationManager.MigrationException {
        Log.v(TAG, "RUNNING DEVICE MIGRATION");

        try {
            mRealm = Realm.getDefaultInstance();
        } catch(RealmMigrationNeededException e) {
            // A schema migration is needed before the realm can be opened,
            // so nothing can be changed yet.
            return;
        }

        int prev_version = Settings.getInstance(mRealm).getDeviceDBVersion();
        int version = context.getResources().getInteger(R.integer.device_db_version);

        // Example: a stored version of 3 and a resource version of 4 run the update, while a
        // stored version of 4 or more returns here.
        if(prev_version >= version) {
            // Nothing to do here!
            mRealm.close();
            return;
        }

        try {
            // The version is written in the same transaction as the devices, so after a failure
            // the old version remains and the update runs again on the next migrate.
            mRealm.beginTransaction();
            updateDevices(context);
            Settings.getInstance(mRealm).setDeviceDBVersion(version);
            mRealm.commitTransaction();
        } catch (Exception e) {
            Log.v(TAG, "Exception, thus rolled back: " + e.getLocalizedMessage());
            mRealm.cancelTransaction();
            // After the rollback the error is rethrown unchecked, so the caller sees the failure.
            throw new RuntimeException(e);
        }

        mRealm.close();
    }


    protected boolean updateDevices(Context context) {
        // Runs first, so the shared default image exists before any device below is pointed at it.
        reloadDefaultDeviceImage();

        Resources res = context.getResources();
        TypedArray device_index = res.obtainTypedArray(R.array.device_db_index);

        for (int i = 0; i < device_index.length(); i++) {
            // Entries that are not resource references yield 0 and are skipped.
            int r = device_index.getResourceId(i, 0);

            if (r == 0) {
                continue;
            }

            String key = res.getResourceName(r).toLowerCase();

            // Normalize the key to this app's package name followed by the entry name.
            if (key.contains("/")) {
                // Example: an entry named pkg:array/Dev_A is lower-cased to pkg:array/dev_a and
                // becomes the context's package name followed by /dev_a; the "/" is kept, and the
                // package name prefix is not lower-cased.
                key = context.getPackageName() + key.substring(key.lastIndexOf("/"));
            }

            TypedArray device_raw = res.obtainTypedArray(r);
            // Lookup by key makes a rerun update the existing row instead of adding a duplicate.
            Device device = Device.getByKey(key, mRealm);

            if (device == null) {
                device = mRealm.createObject(Device.class);
                device.setKey(key);
            } else {
                Log.v(TAG, "Updating device " + device.getName() +
                        ", key search/found = " + key + " / " + device.getKey());
            }

            device.setManufacturer(device_raw.getString(MANUFACTURER_STR));
            device.setName(device_raw.getString(MODEL_STR));

            device.setCapCodewheel(device_raw.getBoolean(CODEWHEEL_B, false));
            device.setCapCodewheelGroup(device_raw.getBoolean(CODEWHEEL_GRP_B, false));
            device.setCapLearncode(device_raw.getBoolean(LEARNING_B, false));
            device.setCapDimmable(device_raw.getBoolean(DIMMABLE_B, false));

            // A missing form or type value falls back to the matching SPECIAL constant.
            device.setForm(device_raw.getInt(FORM_INT, Device.FORM_SPECIAL));
            device.setType(device_raw.getInt(TYPE_INT, Device.TYPE_SPECIAL));

            // A device array with no image entry yields DEFAULT_IMAGE_RES and so takes the
            // shared-image branch.
            int drawableId = device_raw.getResourceId(IMAGE_RES, Device.DEFAULT_IMAGE_RES);

            if(drawableId == Device.DEFAULT_IMAGE_RES) {
                /*
                    Default image handling: the shared default image is attached,
                    no image is loaded from the drawables for this device.
                 */
                device.setImage(getDefaultDeviceImage());
            } else {
                // Create the device's own image, or replace the bitmap of the existing one; a
                // device that had the shared default image gets its own instead.
                Image deviceImage = device.getImage();

                if (deviceImage == null || Device.DEFAULT_IMAGE_ID.equals(deviceImage.getId())) {
                    deviceImage = Image.createFromResource(mRealm, drawableId, false, Image.Type.TypeDevice);
                    device.setImage(deviceImage);
                } else {
                    Image.replaceBitmapFromResource(deviceImage, drawableId, false, Image.Type.TypeDevice);
                }

                // Set on newly created and replaced images alike.
                deviceImage.setInternal(true);
            }

            Log.v(TAG, "Added/Updated:" + device.getName() + " [" + device.getManufacturer() + "]" + " key=" + device.getKey());
        }

        // Returns true on every path; failures surface as exceptions, which migrate rolls back.
        return true;
    }


    protected void reloadDefaultDeviceImage() {
        // A new default image is created with the fixed DEFAULT_IMAGE_ID so Device.getDefaultImage
        // can find it. An existing one only has its bitmap replaced, so no second row is added.
        Image defaultDeviceImage = getDefaultDeviceImage();

        if (defaultDeviceImage == null) {
            defaultDeviceImage = Image.createFromResource(mRealm, Device.DEFAULT_IMAGE_RES,
                    false, Image.Type.TypeDevice, Device.DEFAULT_IMAGE_ID);
        } else {
            Image.replaceBitmapFromResource(defaultDeviceImage, Device.DEFAULT_IMAGE_RES,
                    false, Image.Type.TypeDevice);
        }

        defaultDeviceImage.setInternal(true);
    }


    protected Image getDefaultDeviceImage() {
        // A null result is not cached, so the next call queries again.
        if (defaultDeviceImage == null)
            defaultDeviceImage = Device.getDefaultImage(mRealm);
        return defaultDeviceImage;
    }
}
