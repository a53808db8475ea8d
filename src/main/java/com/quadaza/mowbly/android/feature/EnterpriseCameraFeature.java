package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.CameraPolicy;
import com.quadaza.mowbly.policy.CameraPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonObject;

/**
 * Camera calls first run the pack's camera policy. Only when it allows the request is the call
 * passed on to CameraFeature.
 */
public class EnterpriseCameraFeature extends CameraFeature {

    @Override
    @Method
    (async = true, callback = true, args = {
            @Argument(name = "source", type = int.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response getPicture(final int source, JsonObject params,
                               final String callbackID) {

        // Get options
        JsonObject options = getOptions(params);

        // If policy is violated, return null.
        try {
            // checkPolicy has already reported a violation to the policy violation handler. Here
            // the exception only stops the call with null, so the camera is never opened.
            checkPolicy(source, options);
        } catch (PolicyViolationException ex) {
            return null;
        }

        // Set app background flag to true if it is a internal activity
        if(source == CHOOSE_PICTURE || source == TAKE_PICTURE) {
            // This is set only after the policy check passes, so a rejected call leaves the flag
            // unchanged. Sources other than 0 and 1 never set it.
            PageActivity.IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = true;
        }

        // If policy is not violated, then delegate the call to super class method.
        return super.getPicture(source, options, callbackID);
    }

    @Override
    protected String getPathForFileOptions(JsonObject options) {
        // The path depends on the active account and the current page, so the same options can
        // resolve to different locations for different users.
        UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        EnterprisePage enterprisePage = (EnterprisePage) ((EnterpriseFeatureBinder)binder).getPage();

        EnterpriseMowblyFileServiceUtil enterpriseMowblyFileServiceUtil =
                (EnterpriseMowblyFileServiceUtil) EnterpriseMowbly.getMowblyFileServiceUtil();
        // Get absolute path
        return enterpriseMowblyFileServiceUtil.getPathForFileOptions(options, userAccount, enterprisePage);
    }

    // Check policy with request.
    private void checkPolicy(final int source, JsonObject options) throws PolicyViolationException {
        // Get the pack.
        Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
        // Check access policy (if any)
        if (pack != null && pack.getPolicy() != null) {
            // Get user account.
            UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
            // Get camera policy.
            final CameraPolicy cameraPolicy = pack.getPolicy().getCameraPolicy();
            // Only one of choose or take is set, and neither for a source other than 0 or 1. For
            // saving, a filePath object means SD card only when its storageType is 1, and neither
            // save flag otherwise, also without a storageType. A missing filePath means gallery.
            boolean isChoosePicture = false, isTakePicturePicture = false, isSaveToSDCard = false, isSaveToGallery = false;
            // A filePath that is present but not an object, such as a plain string, falls to the
            // else branch and counts as a gallery save.
            if(options != null && options.get("filePath") != null && options.get("filePath").isJsonObject()) {
                JsonObject filePath = options.get("filePath").getAsJsonObject();
                // Storage type 1 saves to the SD card.
                if(filePath.has("storageType") && filePath.get("storageType").getAsInt() == 1) {
                    isSaveToSDCard = true;
                }
            } else {
                isSaveToGallery = true;
            }
            if(source == CHOOSE_PICTURE) {
                isChoosePicture = true;
            } else if(source == TAKE_PICTURE) {
                isTakePicturePicture = true;
            }
            // These final copies exist because the anonymous request below can only capture final
            // locals.
            final boolean isChoosePictureFinal = isChoosePicture;
            final boolean isSaveToSDCardFinal = isSaveToSDCard;
            final boolean isTakePicturePictureFinal = isTakePicturePicture;

            final boolean isSaveToGalleryFinal = isSaveToGallery;

            // Enforce the policy.
            try {
                // enforce signals a denial by throwing PolicyViolationException, which is reported
                // and then rethrown to getPicture.
                cameraPolicy.enforce(new CameraPolicyRequest() {
                    @Override
                    public boolean isChoosePictureRequest() {
                        return isChoosePictureFinal;
                    }

                    @Override
                    public boolean isSaveToSDCard() {
                        return isSaveToSDCardFinal;
                    }

                    @Override
                    public boolean isTakePictureRequest() {
                        return isTakePicturePictureFinal;
                    }

                    @Override
                    public boolean isSaveToGallery() {
                        return isSaveToGalleryFinal;
                    }
                });
            } catch (PolicyViolationException ex) {
                // Policy is violated, let the handler handle it.
                EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(userAccount, pack, cameraPolicy, ex);
                // Throw exception to chain.
                throw ex;
            }
        }
    }
}
