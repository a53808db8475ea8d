/*
 * Puts sending mail and text messages behind the pack's message policy. Each send first builds a
 * policy request from the SMS count stored for the active account and pack, plus the kind of
 * message. A violation is passed to the violation handler, and the send returns null without
 * calling the base method. After a successful text, the stored count grows by the number of
 * recipients.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.MessagePolicy;
import com.quadaza.mowbly.policy.MessagePolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonArray;

public class EnterpriseMessageFeature extends MessageFeature {
	/* (non-Javadoc)
	 * @see com.quadaza.mowbly.android.feature.MessageFeature#sendMail(com.google.gson.JsonArray, java.lang.String, java.lang.String, com.google.gson.JsonArray, com.google.gson.JsonArray)
	 */
	@Override
	@Method(args={@Argument(name="to", type=JsonArray.class),
            @Argument(name="subject", type=String.class),
            @Argument(name="body", type=String.class),
            @Argument(name="cc", type=JsonArray.class),
			@Argument(name="bcc", type=JsonArray.class)}, async=true)
	public Response sendMail(JsonArray to, String subject, String body,
			JsonArray cc, JsonArray bcc) {
		
		try {
			// Mail is checked as an email request; the stored SMS count is still passed to the
			// policy.
			checkPolicy(false, true);
		} catch(PolicyViolationException ex) {
			return null;
		}
		return super.sendMail(to, subject, body, cc, bcc);
	}

	/* (non-Javadoc)
	 * @see com.quadaza.mowbly.android.feature.MessageFeature#sendText(com.google.gson.JsonArray, java.lang.String, boolean, java.lang.String)
	 */
	@Override
	@Method(args={@Argument(name="to", type=JsonArray.class),
            @Argument(name="message", type=String.class),
            @Argument(name="quiet", type=boolean.class)}, async=true, callback=true)
	public Response sendText(JsonArray to, String message, boolean quiet, String callbackId) {
		try {
			checkPolicy(true, false);
		} catch(PolicyViolationException ex) {
			return null;
		}
		// The callback id is passed on to the base send; a null Response from it is returned
		// unchanged and not counted.
		Response response = super.sendText(to, message, quiet, callbackId);
		// Texts sent are counted per account and pack, for the policy's max_sms.
		Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		// Only code 1 from the base send counts; for example, 3 texts sent so far and 2 recipients
		// store 5.
		if(response != null && response.getCode() == 1 && pack != null && pack.getPolicy() != null) {
			PolicyStore policyStore = EnterpriseMowbly.getPolicyStore();
			UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
			Integer sent = (Integer)policyStore.getAccountPackPolicyAttribute(account, pack, "noOfSMS");
			policyStore.setAccountPackPolicyAttribute(account, pack, "noOfSMS", (sent != null ? sent : 0) + to.size());
		}
		return response;
	}

	/**
	 * Without a pack or a pack policy, nothing is enforced and the send goes ahead. A missing
	 * noOfSMS attribute counts as 0.
	 */
	private void checkPolicy(boolean isSMS, boolean isEmail) throws PolicyViolationException {
		Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		if(pack == null || pack.getPolicy() == null)
			return;
		PolicyStore policyStore = EnterpriseMowbly.getPolicyStore();
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		Integer noOfSMSSentInt = (Integer)policyStore.getAccountPackPolicyAttribute(account, pack, "noOfSMS");
		int numberOfSMSSent = 0;
		if(noOfSMSSentInt != null)
			numberOfSMSSent = noOfSMSSentInt.intValue();
		final int noOfSMSSent = numberOfSMSSent;
		
		final boolean fIsSMS = isSMS;
		final boolean fIsEmail = isEmail;
		MessagePolicy messagePolicy = pack.getPolicy().getMessagePolicy();
		
		try {
			messagePolicy.enforce(new MessagePolicyRequest() {
				
				@Override
				public int getNumberOfSMSSent() {
					return noOfSMSSent;
				}
				
				@Override
				public boolean isSMSRequest() {
					return fIsSMS;
				}
				
				@Override
				public boolean isEmailRequest() {
					return fIsEmail;
				}
			});
		} catch(PolicyViolationException ex) {
			// The violation is reported before it is rethrown, so callers can stop the send.
			EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(account, pack, messagePolicy, ex);
			throw ex;
		}
	}
}
