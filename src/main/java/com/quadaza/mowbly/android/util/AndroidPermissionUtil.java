/*
 * Interface through which a caller hands over the result of a runtime permission request.
 */
package com.quadaza.mowbly.android.util;

public interface AndroidPermissionUtil {
	void onRuntimePermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
