/*
 * Lets pages ask for camera permission and scan barcodes. getCameraPermission answers at once when
 * the camera is already allowed. Otherwise it asks Android for CAMERA, and the answer arrives
 * later in onRuntimePermissionsResult, which reports on permissionCallbackId. scan returns an
 * error when permission is missing; otherwise it starts CaptureActivity for a result.
 * onActivityResult then sends the scanned text or a cancellation back on callbackId. The two
 * callback fields let one permission request and one scan be pending side by side, and a later
 * call of the same kind replaces the stored id.
 */
package com.quadaza.mowbly.android.feature;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.quadaza.mowbly.R;
import com.quadaza.mowbly.android.Intents;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.util.AndroidPermissionUtil;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

/**
 * @{summary Barcode reader plugin.
 */
public class BarcodeFeature extends BaseFeature implements AndroidPermissionUtil {
    public static final String NAME = "barcode";
    protected static final Logger logger = Logger.getLogger();
    protected static final String TAG = "Barcode";
    private String callbackId = null;

    public BarcodeFeature() {
        super(NAME);
    }

    private static final int CAMERA_PERMISSION_CODE = 2;

    /**
     * @{summary Requests the runtime permission needed by the barcode plugin.
     */
    @Method(async = true, callback = true, args = {
    })
    public Response getCameraPermission(String callbackId) {
        // Stored before the check so the answer that arrives later in onRuntimePermissionsResult
        // can be routed to this caller.
        this.permissionCallbackId = callbackId;
        Response response = new Response();
        if (isCameraPermissionAvailable()){
            response.setCode(1);
        } else {
            PageActivity activity = ((FeatureBinder) binder).getActivity();
            // Registers this object as the AndroidPermissionUtil, the interface whose
            // onRuntimePermissionsResult receives the request's outcome.
            Mowbly.setAndroidPermissionUtil(this);
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_CODE);
            // A null response means the answer does not come from this return but from
            // onRuntimePermissionsResult.
            response = null;
        }
        return response;
    }

    /**
     * @{summary Barcode scan plugin.
     */
    @Method(async = true, callback = true, args = {
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response scan(JsonObject options, String callbackId) {
        this.callbackId = callbackId;
        Response response = null;
        // Without camera access, scan fails at once with code 0 and no activity is started, so
        // pages need getCameraPermission first.
        if (!isCameraPermissionAvailable()) {
            response = new Response();
            response.setCode(0);
            response.setError("Camera permission not available");
            return response;
        }

        PageActivity activity = ((FeatureBinder) binder).getActivity();

        Intent captureIntent = new Intent(((FeatureBinder) binder).getActivity().getApplicationContext(), CaptureActivity.class);

        // The request code comes from the scan action string; onActivityResult computes it the
        // same way to recognise this result.
        int requestCode =
                Intents.getRequestCode(activity, R.string.action_ACTIVITY_BARCODE_SCAN);
        activity.startActivityForResult(captureIntent, requestCode);
        // The response is still null here, so the scan outcome reaches the page only through
        // onActivityResult.
        return response;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Response response = new Response();
        int scanRequestCode =
                Intents.getRequestCode(((FeatureBinder) binder).getActivity(), R.string.action_ACTIVITY_BARCODE_SCAN);
        // Results for other request codes return early and leave callbackId untouched.
        if (requestCode != scanRequestCode) {
            return;
        } else {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text is read from the "CODE" extra of the returned intent.
                String codeVal =
                        data.getStringExtra("CODE");
                response.setCode(1);
                response.setResult(codeVal);
            } else {
                logger.info(TAG, "Barcode scan cancelled");
                // Any result code other than RESULT_OK ends up here, so a cancelled scan is
                // reported with code -1.
                response.setCode(-1);
                response.setError("Activity cancelled");
            }
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
        // Cleared after delivery so the finished scan's id is not reused.
        callbackId = null;
    }

    protected boolean isCameraPermissionAvailable(){
        PageActivity activity = ((FeatureBinder) binder).getActivity();
        // Below Lollipop (API 21) the runtime check is skipped and the camera counts as available.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED));
    }

    private String permissionCallbackId;

    @Override
    public void onRuntimePermissionsResult(int requestCode, String[] permissions,
                                  int[] grantResults){
        Response response = new Response();
        if (requestCode == CAMERA_PERMISSION_CODE){
            // Only CAMERA is requested under this code, so the first grant result decides the
            // answer: granted gives code 1, anything else code 0.
            if (grantResults[0]== PackageManager.PERMISSION_GRANTED){
                response.setCode(1);
            } else {
                response.setCode(0);
                response.setError("Camera permission denied");
                logger.error("", "Camera permission denied");
            }
            ((FeatureBinder) binder).onAsyncMethodResult(permissionCallbackId,
                    response, getCallingPageName());
        }
    }
}
