package com.lanrera.reliancemf;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): boots the app under Robolectric as Android does and prints the
 * page the page activity shows and the features its binder holds. Run alone, with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PageActivity activity = AppRun.start();
        System.out.println("Page shown: " + activity.getActiveFragment().getPage().getName()
                + " (" + activity.getActiveFragment().getPage().getUrl() + ")");
        System.out.println("Features: " + Mowbly.getFeatureBinder().getFeatureNames());
    }
}
