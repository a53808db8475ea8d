/*
 * Registers the feature under the name "biometric" and adds no methods of its own.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.feature.BaseFeature;

public class BiometricFeature extends BaseFeature {
    public static final String NAME = "biometric";

    public BiometricFeature() {
        super(NAME);
    }
}
