package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

/**
 * Native UI around the pages. The framework shows no native progress of its own, so hiding it
 * has nothing to dismiss.
 */
public class UIFeature extends BaseFeature {

    public static final String NAME = "ui";

    public UIFeature() {
        super(NAME);
    }

    @Method(async = false)
    public Response hideProgress() {
        return new Response();
    }
}
