package ch.landazo.btswitch.models.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import ch.landazo.btswitch.models.image.Image;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;
import io.realm.annotations.Ignore;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;

/**
 * A backed-up image: the file content as PNG bytes, Base64 encoded, keyed by image id so modules
 * and groups can refer to it.
 */
@SuppressWarnings("WeakerAccess")
public class BackupImage {
    @Ignore
    public final static String FIELD_ID = "id";
    public String id;

    @Ignore
    public final static String FIELD_ENCODING = "encoding";
    @Ignore
    public final static String ENC_BASE64 = "base64";
    public String encoding;

    @Ignore
    public final static String FIELD_IMAGE_DATA = "data";
    public String data;

    /**
     * Recreates the image under its original id. It fails hard if the encoding is not base64; empty
     * data (the file was missing or unreadable at backup) recreates nothing and returns null, so
     * references to the image restore as none. A missing encoding or data throws
     * NullPointerException, and inside RestoreTransaction either exception leaves the restore to be
     * cancelled.
     */
    public Image restoreToRealm(Realm target, Context context) {
        Image image = null;
        if (this.getEncoding().equals(ENC_BASE64) && this.getData().length() != 0) {
            byte[] data = Base64.decode(this.getData(), Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot decode. That null is passed on to
            // createFromBitmap.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            image = Image.createFromBitmap(target, bmp, false, Image.Type.TypeAsIs, this.getId());
        } else if (this.getData().length() != 0) {
            throw new RuntimeException("invalid backup image");
        }
        return image;
    }

    protected static class ImageSerializer implements JsonSerializer<Image> {

        public JsonElement serialize(Image src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty(FIELD_ID, src.getId());

            String encoding = ENC_BASE64;
            obj.addProperty(FIELD_ENCODING, encoding);

            // The file is decoded and then re-encoded as PNG, so the backup holds PNG whatever
            // format is on disk. Quality 100 is ignored for PNG, which is lossless. A file that is
            // missing or cannot be decoded gives empty data.
            Bitmap bmp = BitmapFactory.decodeFile(src.getFile().getAbsolutePath());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            }
            byte[] data = byteArrayOutputStream.toByteArray();
            String encoded = Base64.encodeToString(data, Base64.DEFAULT);
            obj.addProperty(FIELD_IMAGE_DATA, encoded);

            return obj;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getData() {
        return data;
    }

    public void setData(String imageData) {
        this.data = imageData;
    }
}
