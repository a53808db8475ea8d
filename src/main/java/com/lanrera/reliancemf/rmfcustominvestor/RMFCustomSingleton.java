/*
 * Process-wide holder for the pending Adobe push, which getCTAlink reads and clears, and for a
 * deep-link parameter. getInstance creates the single instance lazily while holding a static lock,
 * so concurrent first calls all receive the same object.
 */
package com.lanrera.reliancemf.rmfcustominvestor;

import com.lanrera.reliancemf.rmfcustominvestor.model.AdobeDeepLinkParameter;
import com.lanrera.reliancemf.rmfcustominvestor.model.AdobePush;

public class RMFCustomSingleton {
    private AdobePush adobePush;
    private AdobeDeepLinkParameter adobeDeepLinkParameter;

    private static RMFCustomSingleton mInstance= null;
    private static Object lock = new Object();

    private RMFCustomSingleton() {
    }

    public static RMFCustomSingleton getInstance() {
        synchronized (lock) {
            if (null == mInstance) {
                mInstance = new RMFCustomSingleton();
            }
            return mInstance;
        }
    }

    public AdobePush getAdobePush() {
        return adobePush;
    }

    /**
     * Setting null is how a consumed push is discarded.
     */
    public void setAdobePush(AdobePush adobePush) { this.adobePush = adobePush; }

    public AdobeDeepLinkParameter getAdobeDeepLinkParameter() {
        return adobeDeepLinkParameter;
    }

    public void setAdobeDeepLinkParameter(AdobeDeepLinkParameter adobeDeepLinkParameter) { this.adobeDeepLinkParameter = adobeDeepLinkParameter; }
}
