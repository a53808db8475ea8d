/*
 * A reply takes two steps. getPicture stores the callback id and options in fields and starts the
 * camera or picker activity. When that activity returns, onActivityResult, which the binder passes
 * every activity result, answers the stored callback and clears it. Because both fields hold a
 * single request, one picture request is tracked at a time.
 */
package com.quadaza.mowbly.android.feature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the camera app (source 1) or lets the user choose one (source 0). The
 * picture goes to the file that options.filePath names, or else to the gallery; the callback
 * gets its path or uri.
 */
public class CameraFeature extends BaseFeature {

    public static final String NAME = "camera";
    public static final int CHOOSE_PICTURE = 0;
    public static final int TAKE_PICTURE = 1;
    /**
     * Request codes 11 and 12 let onActivityResult tell its own results from those of other
     * features, such as ContactsFeature's 13.
     */
    protected static final int REQUEST_CHOOSE_PICTURE = 11;
    protected static final int REQUEST_TAKE_PICTURE = 12;

    private String callbackId;
    private JsonObject options;

    public CameraFeature() {
        super(NAME);
    }

    /**
     * A null options argument becomes an empty object, so the later filePath checks need no null
     * test.
     */
    protected JsonObject getOptions(JsonObject params) {
        return params != null ? params : new JsonObject();
    }

    protected String getPathForFileOptions(JsonObject options) {
        return Mowbly.getMowblyFileServiceUtil().fromFileOptions(options).getAbsolutePath();
    }

    @Method(async = true, callback = true, args = {
            @Argument(name = "source", type = int.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response getPicture(int source, JsonObject params, String callbackId) {
        // An unknown source, e.g. 2, is answered at once with code 0 through the usual async
        // reply.
        if (source != CHOOSE_PICTURE && source != TAKE_PICTURE) {
            Response response = new Response();
            response.setCode(0);
            response.setError("Unknown source " + source);
            return response;
        }
        this.callbackId = callbackId;
        this.options = getOptions(params);
        PageActivity activity = ((FeatureBinder) binder).getActivity();
        if (source == TAKE_PICTURE) {
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PICTURE);
        } else {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CHOOSE_PICTURE);
        }
        // Null tells the binder's worker to send nothing now; onActivityResult sends the reply
        // later.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE_PICTURE && requestCode != REQUEST_TAKE_PICTURE) {
            return;
        }
        Response response = new Response();
        // A cancelled activity, or one that returned no intent, gives code -1.
        if (resultCode != Activity.RESULT_OK || data == null) {
            response.setCode(-1);
            response.setError("Activity cancelled");
        } else {
            try {
                // The camera app returns the picture as a Bitmap in the "data" extra, while the
                // picker returns a content uri.
                response.setResult(requestCode == REQUEST_TAKE_PICTURE
                        ? save((Bitmap) data.getExtras().get("data")) : save(data.getData()));
                response.setCode(1);
            } catch (IOException | RuntimeException e) {
                // Any IOException or RuntimeException while reading or saving, such as a missing
                // "data" extra, gives code 0 with its message.
                response.setCode(0);
                response.setError(e.getMessage());
            }
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
        callbackId = null;
    }

    private File getTargetFile() {
        File file = new File(getPathForFileOptions(options.getAsJsonObject("filePath")));
        // Creates missing parent directories so that FileOutputStream can open the file.
        file.getParentFile().mkdirs();
        return file;
    }

    private String save(Bitmap picture) throws IOException {
        // Without a filePath object, the bitmap goes into the gallery and the result is the uri
        // string that insertImage returns.
        if (!options.has("filePath") || !options.get("filePath").isJsonObject()) {
            return MediaStore.Images.Media.insertImage(Mowbly.applicationContext.getContentResolver(), picture, "Picture", null);
        }
        File file = getTargetFile();
        OutputStream out = new FileOutputStream(file);
        try {
            // JPEG at quality 90; the finally block closes the stream even when compress throws.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private String save(Uri picture) throws IOException {
        if (!options.has("filePath") || !options.get("filePath").isJsonObject()) {
            // Without a filePath object, the picked uri itself is the result and nothing is
            // copied.
            return picture.toString();
        }
        File file = getTargetFile();
        InputStream in = Mowbly.applicationContext.getContentResolver().openInputStream(picture);
        OutputStream out = new FileOutputStream(file);
        try {
            Mowbly.getFileService().copy(in, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
