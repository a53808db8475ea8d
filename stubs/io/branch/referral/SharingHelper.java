// Stand-in for Branch (attribution and deep links, not served): the share sheet's preferred options.
package io.branch.referral;

public class SharingHelper {
    public enum SHARE_WITH { FACEBOOK, EMAIL, MESSAGE, TWITTER }
}
