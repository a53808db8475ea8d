/*
 * Checks, under a bare Application with no app startup, that request codes and system page strings
 * resolve from both resource tables the code uses.
 */
package com.quadaza.mowbly.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.quadaza.mowbly.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void requestCodesAndSystemPagesResolveFromTheResourceTable() {
        Context context = RuntimeEnvironment.getApplication();
        // Each request code is looked up through a string resource id, one from each of the two R
        // classes; the expected values pin that mapping.
        assertEquals(4, Intents.getRequestCode(context, R.string.action_ACTIVITY_SPLASH));
        assertEquals(3, Intents.getRequestCode(context, com.quadaza.mowbly.R.string.action_ACTIVITY_BARCODE_SCAN));
        assertTrue(context.getString(R.string.page_add_account_url).startsWith("/system/"));
        // The account type and the auth token type must be the same string.
        assertEquals(context.getString(R.string.account_type), context.getString(R.string.auth_token_type));
    }
}
