/*
 * Enforces HTTP use by running five checks on every request in a fixed order. First comes the
 * on/off access constraint, then the network type and protocol codes against their array
 * constraints, then the URL against the blacklisted and whitelisted URL constraints. The first
 * failing check stops enforcement, and a constraint that was not built is skipped. Both URL checks
 * make the same apply call, so whether a URL must be absent from or present in its list is decided
 * by the built ArrayConstraint.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ArrayConstraint;
import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class HttpPolicy extends ConstraintsAwarePolicy {
	public static final String NAME = "HttpPolicy";
	
	public static final String HTTP_ACCESS_CONSTRAINT = "http_access";
	public static final String WHITELISTED_URLS_CONSTRAINT = "whitelisted_urls";
	public static final String PROTOCOLS_CONSTRAINT = "protocols";
	public static final String BLACKLISTED_URLS_CONSTRAINT = "blacklisted_urls";	
	public static final String NETWORK_TYPE_CONSTRAINT = "network_type";
		
	protected static final ConstraintDefinitions sConstraintDefinitions;
	
	static {
		sConstraintDefinitions = new ConstraintDefinitions() {{
			add(HTTP_ACCESS_CONSTRAINT, BooleanConstraint.class);
			add(WHITELISTED_URLS_CONSTRAINT, ArrayConstraint.class);
			add(PROTOCOLS_CONSTRAINT, ArrayConstraint.class);
			add(BLACKLISTED_URLS_CONSTRAINT, ArrayConstraint.class);
			add(NETWORK_TYPE_CONSTRAINT, ArrayConstraint.class);
		}};
	}
	
	public HttpPolicy(ConstraintsBuilder builder) {
		super(builder);
	}
	
	@Override
	public ConstraintDefinitions getDefinitions() {
		return sConstraintDefinitions;
	}
	
	@Override
	public void enforce(PolicyRequest request) throws PolicyViolationException {
		if(request == null) {
			throw new NullPointerException("request cannot be null");
		}
		
		if(!(request instanceof HttpPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of HttpPolicyRequest");
		}
		
		HttpPolicyRequest httpRequest = (HttpPolicyRequest) request;
		
		try {
			// The order decides which violation is reported. For example, a request on a blocked
			// network type to a blacklisted URL reports the network type, never the URL.
			checkHttpAccess();
			checkNetworkType(httpRequest.getNetworkType());
			checkProtocols(httpRequest.getProtocol());
			checkBlacklistedUrls(httpRequest.getUrl());
			// getUrl() is called separately for each URL check, and the same value is passed to
			// both constraints.
			checkWhitelistedUrls(httpRequest.getUrl());
		} catch(ConstraintViolationException e) {
			throw new PolicyViolationException(e);
		}
	}
	
	protected void checkHttpAccess() throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(HTTP_ACCESS_CONSTRAINT);
		if(constraint != null) {
			constraint.apply(true);
		}
	}

	/**
	 * Two overloads pass either a String or an int to ArrayConstraint.apply. The URL checks use
	 * the String form, and the network type and protocol codes use the int form.
	 */
	protected void checkArrayConstraint(String name, String value) throws ConstraintViolationException {
		ArrayConstraint constraint = (ArrayConstraint) getConstraint(name);
		if(constraint != null) {
			constraint.apply(value);
		}
	}
	
	protected void checkArrayConstraint(String name, int value) throws ConstraintViolationException {
		ArrayConstraint constraint = (ArrayConstraint) getConstraint(name);
		if(constraint != null) {
			constraint.apply(value);
		}
	}
	
	/**
	 * networkType is one of the HttpPolicyRequest NETWORK_TYPE codes, such as 1 for WIFI, and is
	 * matched as a plain int.
	 */
	protected void checkNetworkType(int networkType) throws ConstraintViolationException {
		checkArrayConstraint(NETWORK_TYPE_CONSTRAINT, networkType);
	}
	
	protected void checkProtocols(int protocol) throws ConstraintViolationException {
		checkArrayConstraint(PROTOCOLS_CONSTRAINT, protocol);
	}
	
	protected void checkBlacklistedUrls(String url) throws ConstraintViolationException {
		checkArrayConstraint(BLACKLISTED_URLS_CONSTRAINT, url);
	}
	
	protected void checkWhitelistedUrls(String url) throws ConstraintViolationException {
		checkArrayConstraint(WHITELISTED_URLS_CONSTRAINT, url);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
