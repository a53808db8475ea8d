// Stand-in for the barcode scanner's activity: there is no camera to scan with here, so it finishes
// at once as cancelled. A scan result reaches the app as this activity's result.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
