/*
 * Gives features access to the pack of the enterprise page fragment they are bound to.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.pack.Pack;

public class EnterpriseFeatureBinder extends FeatureBinder {

    public Pack getPack() {
        return ((EnterprisePageFragment)fragment).getPack();
    }
}
