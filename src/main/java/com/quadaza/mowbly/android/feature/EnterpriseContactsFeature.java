package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.ContactsPolicy;
import com.quadaza.mowbly.policy.ContactsPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Every contacts call is checked against the pack's contacts policy first. A violation makes the
 * call return null without reaching ContactsFeature.
 */
public class EnterpriseContactsFeature extends ContactsFeature {

    @Override
    @Method(async = true, args = {
            @Argument(name = "filter", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response findContact(String filter, JsonObject options) {
        // If policy is violated, return null.
        try {
            // Searching contacts is checked as a read request only.
            checkPolicy(true, false, false);
        } catch (PolicyViolationException ex) {
            return null;
        }

        // If policy is not violated, then delegate the call to super class method.
        return super.findContact(filter, options);
    }

    @Override
    @Method(async = true, args = {
            @Argument(name = "info", type = JsonObject.class)
    })
    public Response saveContact(JsonObject contact) {
        // If policy is violated, return null.
        try {
            // Saving a contact is checked as a write request only, even when it overwrites an
            // existing one.
            checkPolicy(false, true, false);
        } catch (PolicyViolationException ex) {
            return null;
        }

        // If policy is not violated, then delegate the call to super class method.
        return super.saveContact(contact);
    }

    @Override
    @Method(async = true, args = {
            @Argument(name = "id", type = String.class)
    })
    public Response deleteContact(String id) {
        // If policy is violated, return null.
        try {
            // Deleting is checked only with the delete flag. A policy that allows writes but not
            // deletes still blocks it.
            checkPolicy(false, false, true);
        } catch (PolicyViolationException ex) {
            return null;
        }

        // If policy is not violated, then delegate the call to super class method.
        return super.deleteContact(id);
    }

    @Override
    @Method(async = true, callback = true, args = {
            @Argument(name = "filter", type = JsonArray.class),
            @Argument(name = "multiple", type = boolean.class),
            @Argument(name = "chooseProperty", type = boolean.class),
            @Argument(name = "performDefaultAction", type = boolean.class)
    })
    public Response pickContact(JsonArray fields, boolean multiple, boolean chooseProperty, boolean performDefaultAction,
                               String callbackID) {
        // If policy is violated, return null.
        try {
            // Picking a contact counts as a read, whatever multiple, chooseProperty or
            // performDefaultAction say.
            checkPolicy(true, false, false);
        } catch (PolicyViolationException ex) {
            return null;
        }

        // If policy is not violated, then delegate the call to super class method.
        return super.pickContact(fields, multiple, chooseProperty, performDefaultAction, callbackID);
    }

    @Override
    @Method(async = true, args = {
            @Argument(name = "id", type = String.class)
    })
    public Response viewContact(String id) {
        // If policy is violated, return null.
        try {
            // Viewing a contact is checked the same way as findContact, as a read.
            checkPolicy(true, false, false);
        } catch (PolicyViolationException ex) {
            return null;
        }

        // If policy is not violated, then delegate the call to super class method.
        return super.viewContact(id);
    }

    // Check policy with request.
    public void checkPolicy(final boolean isRead, final boolean isWrite, final boolean isDelete)
            throws PolicyViolationException {
        // Get the pack.
        Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
        // Check access policy (if any)
        if (pack != null && pack.getPolicy() != null) {
            // Get user account.
            UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
            // Get contacts policy.
            final ContactsPolicy contactsPolicy = pack.getPolicy().getContactsPolicy();
            // Enforce the policy.
            try {
                // This runs only when the pack has a policy. With no pack or no policy, every
                // contacts call is allowed. Each caller in this class sets exactly one flag to
                // true.
                contactsPolicy.enforce(new ContactsPolicyRequest() {
                    @Override
                    public boolean isReadContactRequest() {
                        return isRead;
                    }

                    @Override
                    public boolean isWriteContactRequest() {
                        return isWrite;
                    }

                    @Override
                    public boolean isDeleteContactRequest() {
                        return isDelete;
                    }
                });
            } catch (PolicyViolationException ex) {
                // Policy is violated, let the handler handle it.
                EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(userAccount, pack, contactsPolicy, ex);
                // Throw exception to chain.
                throw ex;
            }
        }
    }
}
