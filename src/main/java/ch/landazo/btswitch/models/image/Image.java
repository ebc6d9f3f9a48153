/*
 * Keeps image records in Realm that hold only an id and an internal flag. The pixels live in a PNG
 * file named by that id under the app's images directory, with an optional in-process
 * BitmapLruCache keyed by the same id. The create and replace methods get a bitmap from a file
 * path, a resource or the caller. saveBitmap scales it to a square size chosen by Type, writes the
 * file and may cache it. getDrawable prefers a usable cached bitmap and otherwise decodes the
 * file. Removal clears the cache entry and the file before deleting the row.
 */
package ch.landazo.btswitch.models.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class Image extends RealmObject {

    /**
     * Chooses the target size in saveBitmap: group, scenario and module use module_image_max_size,
     * device uses device_icon_max_size, and TypeAsIs skips scaling.
     */
    public enum Type {
        TypeDevice,
        TypeModule,
        TypeGroup,
        TypeScenario,
        TypeAsIs;
    }

    @Ignore
    public final static String TAG = "Image";

    @Ignore
    private final static int MEMORY_CACHE_MAX_SIZE = 0;

    /**
     * Built when the class is first loaded, so MyApp's context must already be available at that
     * point.
     */
    @Ignore
    public final static File fileDir = new File(MyApp.getContext().getFilesDir(), "images");

    @Ignore
    private static BitmapLruCache cache = null;
    @Ignore
    private File file;
    @Ignore
    private BitmapDrawable drawable;

    /**
     * Created on the first call and reused afterwards, with the in-memory bitmap cache switched
     * off.
     */
    public static BitmapLruCache getCache() {

        if (cache == null) {

            BitmapLruCache.Builder builder = new BitmapLruCache.Builder();

            builder.setMemoryCacheEnabled(false);    // dont use Bitmap cache

            cache = builder.build();
        }

        return cache;
    }

    // ***** Object Model ***** //

    @Ignore
    public static final String FIELD_ID = "id";

    /**
     * Returns the first image with that id, or null.
     */
    public static Image getById(String id, Realm realm) {

        return realm.where(Image.class).equalTo(FIELD_ID, id).findFirst();
    }

    // Create from File Path or resource on the device

    public static Image createFromPath(Realm realm, String imgPath, boolean toBitmapCache, Type type) {

        // The id is made before any write, so the file name and the row id are the same string.
        String id = UUID.randomUUID().toString();

        // decodeFile returns null for a missing or unreadable path, and then saveBitmap fails
        // before the row is created.
        Bitmap bmp = BitmapFactory.decodeFile(imgPath.trim());

        Image.saveBitmap(id, bmp, toBitmapCache, type);

        Image img = realm.createObject(Image.class);

        img.setId(id);

        return img;
    }

    public static Image createFromResource(Realm realm, int imgRes, boolean toBitmapCache, Type type) {

        return createFromResource(realm, imgRes, toBitmapCache, type, null);
    }

    /**
     * The row is created before the bitmap is saved, so a failure while saving leaves the row in
     * the current transaction.
     */
    public static Image createFromResource(Realm realm, int imgRes, boolean toBitmapCache, Type type, String newId) {
        Image img = realm.createObject(Image.class);

        img.setId(newId == null ? UUID.randomUUID().toString() : newId);

        Bitmap bmp = BitmapFactory.decodeResource(MyApp.getContext().getResources(), imgRes);

        Image.saveBitmap(img.getId(), bmp, toBitmapCache, type);

        return img;
    }

    public static Image createFromBitmap(Realm realm, Bitmap bmp, boolean toMemoryCache, Type type) {

        return createFromBitmap(realm, bmp, toMemoryCache, type, null);
    }

    public static Image createFromBitmap(Realm realm, Bitmap bmp, boolean toMemoryCache, Type type, String newId) {

        Image img = realm.createObject(Image.class);

        img.setId(newId == null ? UUID.randomUUID().toString() : newId);

        Image.saveBitmap(img.getId(), bmp, toMemoryCache, type);

        return img;
    }

    /**
     * Keeps the record and its id; only the file content and the cache entry change.
     */
    public static void replaceBitmapFromPath(Image img, String imgPath, boolean toBitmapCache, Type type) {

        Bitmap bmp = BitmapFactory.decodeFile(imgPath.trim());

        replaceBitmap(img, bmp, toBitmapCache, type);
    }

    public static void replaceBitmapFromResource(Image img, int imgRes, boolean toBitmapCache, Type type) {

        Bitmap bmp = BitmapFactory.decodeResource(MyApp.getContext().getResources(), imgRes);

        replaceBitmap(img, bmp, toBitmapCache, type);
    }

    /**
     * Drops the old cache entry first, then writes over the old file under the same id, so the
     * record itself is unchanged and a bitmap that cannot be saved leaves the old file in place.
     */
    public static void replaceBitmap(Image img, Bitmap bmp, boolean toBitmapCache, Type type) {

        getCache().remove(img.getId());

        saveBitmap(img.getId(), bmp, toBitmapCache, type);
    }

    /**
     * The bitmap is written as a file named by id, so saving under an existing id replaces that
     * image's pixels.
     */
    protected static void saveBitmap(String id, Bitmap bmp, boolean toBitmapCache, Type type) {

        int width, height;

        if (type != Type.TypeAsIs) {

            switch (type) {
                case TypeGroup:
                case TypeScenario:
                case TypeModule:

                    // getDimension returns pixels as a float and the cast truncates, so for
                    // example 48.7 becomes a 48 by 48 square.
                    height = (int)MyApp.getContext().getResources().getDimension(R.dimen.module_image_max_size);
                    width = height;
                    break;

                default:    // Type::TypeDevice:

                    height = (int)MyApp.getContext().getResources().getDimension(R.dimen.device_icon_max_size);
                    width = height;
                    break;
            }

            // scale image

            bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        }

        // save image on the device

        FileOutputStream out = null;
        // Creates the images directory on the first save and does nothing when it already exists.
        fileDir.mkdirs();
        File newFile = new File(fileDir, id);

        try {
            out = new FileOutputStream(newFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A file that cannot be opened aborts the save with an unchecked exception, while an
            // error on close is only printed.
            throw new RuntimeException(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // save to memory cache

        if (toBitmapCache) {
            // The cache receives the scaled bitmap, the same one written to the file.
            getCache().put(id, bmp);
        }
    }

    /**
     * deleteFile reads the id, so it has to run while the row still exists.
     */
    public static void removeFromRealm(Image img) {

        // remove scaled file

        deleteFile(img);

        // remove from db

        img.removeFromRealm();
    }

    protected static void deleteFile(Image img) {

        String id = img.getId();

        // remove from memory cache

        getCache().remove(id);

        // delete scaled file

        File file = new File(fileDir, id);

        // A missing file is skipped, so deleting twice is harmless.
        if (file.exists()) {

            file.delete();
        }
    }

    /**
     * Builds the path from the id without checking that the file exists.
     */
    public File getFile() {

        return file = new File(fileDir, getId());
    }

    /**
     * A cached bitmap is used unless it is missing or recycled. Otherwise the file is decoded as
     * ARGB_8888, wrapped in a drawable and put back into the cache under the same id.
     */
    public BitmapDrawable getDrawable() {

        BitmapDrawable drawable = null;

        String id = getId();

        if (getCache().contains(id)) {

            drawable = getCache().get(id);
        }

        if (drawable == null || drawable.getBitmap() == null || drawable.getBitmap().isRecycled()) {

            // load scaled image

            File mFile = new File(fileDir, id);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
            drawable = new BitmapDrawable(MyApp.getContext().getResources(), bmp);

            // save to memory cache

            getCache().put(id, bmp);
        }

        return drawable;
    }

    /**
     * Also serves as the file name under fileDir and as the cache key.
     */
    private String id;

    @Ignore
    public static final String FIELD_INTERNAL = "internal";
    private boolean internal;

    /**
     * Only the key constant remains; this class has no matching field.
     */
    @Deprecated
    @Ignore
    public static final String FIELD_KEY = "key";

    @Deprecated
    @Ignore
    public static final String FIELD_RESOURCE_NAME = "resourceName";

    public Image() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    @Deprecated
    @Ignore
    public static final String FIELD_UPDATED_AT = "updatedAt";

    @Deprecated
    @Ignore
    public static final String FIELD_CHECKSUM = "checksum";
}
