package com.quadaza.mowbly.android.feature;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;

import java.util.HashMap;

/**
 * Checks Android runtime permissions, prompting only for missing ones, and answers each call
 * through its callback with code 1 when all are granted and 0 otherwise.
 */
public class RuntimePermissionsFeature extends BaseFeature {

	public static final String NAME = "runtimepermissions";
	//Maintain a map for associating request-code with callback
	private HashMap<Integer, String> permissionRequestCallbackMap;

	public RuntimePermissionsFeature() {
		super(NAME);
		//Initialize data-structures
		permissionRequestCallbackMap = new HashMap<Integer, String>();
	}

	/**
	 * requestCode keys the pending callback, so it must be unique among outstanding requests;
	 * reusing one replaces the earlier callback, which then never fires.
	 */
	@Method(async = true, callback = true, args = {
		@Argument(name = "permissions", type = JsonArray.class),
		@Argument(name = "requestCode", type = int.class)
	})
	public Response checkPermissions(JsonArray permissionsJsonArray, int requestCode, String callback) {
		PageActivity srcActivity = ((FeatureBinder) binder).getActivity();
		//Convert permissions from jsonArray
		String[] permissions = jsonArrayToStringArray(permissionsJsonArray);
		//Check if permissions already available
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !areAllPermissionsAvailable(permissions)) {
			//Keep track of callback to be used for onRequestPermissionsResult
			permissionRequestCallbackMap.put(requestCode, callback);
			//Flag the app as backgrounded by an internal activity
			PageActivity.IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = true;
			//Prompt for permissions
			ActivityCompat.requestPermissions(srcActivity, permissions, requestCode);
		} else {
			Response res = new Response();
			res.setCode(1);
			((FeatureBinder) binder).onAsyncMethodResult(callback, res, getCallingPageName());
		}
		return null;//Result is delivered through the callback.
	}

	/**
	 * Delivers the result of a permission request to the callback registered for its request code.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//Get callback from request-code
		String callbackHandle = permissionRequestCallbackMap.get(requestCode);
		if (callbackHandle == null) {
			return;//Not a request of this feature.
		}
		Response res = new Response();
		if (hasAllPermissionsGranted(grantResults)) {
			//All permissions granted
			res.setCode(1);
		} else {
			//One or more permissions denied
			res.setCode(0);
			res.setError("Permission denied by user");
		}
		//Redirect result to the target callback
		((FeatureBinder) binder).onAsyncMethodResult(callbackHandle, res, getCallingPageName());
		//Remove data from permission-request-callback-map, since it is not needed anymore
		permissionRequestCallbackMap.remove(requestCode);
	}

	/**
	 * An empty list counts as all available, so no prompt is shown and code 1 is returned.
	 */
	private boolean areAllPermissionsAvailable(String[] permissions) {
		//Get activity responsible for the feature
		Activity srcActivity = ((FeatureBinder) binder).getActivity();
		//Check if there are any permissions to check
		if(permissions.length > 0) {
			//Traverse through all permissions, checking availability of permissions
			for(String permission : permissions) {
				int permissionStatus = ActivityCompat.checkSelfPermission(srcActivity, permission);
				if(permissionStatus == PackageManager.PERMISSION_GRANTED) {
					continue;//Permission granted. Verify next permission.
				} else {
					return false;//One or more permissions absent
				}
			}
			//At this stage, it is ensured that all permissions are available
			return true;
		} else {
			return true;
		}
	}

	/**
	 * A cancelled request yields empty results and counts as denied, as does any single denial.
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		//If request is cancelled, the result arrays are empty.
		if (grantResults.length == 0) {
			return false;
		}
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gson converts each element with getAsString, so elements must be JSON primitives; a number 5
	 * becomes "5".
	 */
	public String[] jsonArrayToStringArray(JsonArray jsonArray) {
		String[] strArray = new String[jsonArray.size()];
		for(int index=0; index<strArray.length; index++) {
			strArray[index] = jsonArray.get(index).getAsString();
		}
		return strArray;
	}
}
