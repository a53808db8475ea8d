package com.quadaza.mowbly.policy;

/**
 * The HttpPolicyRequest class defines the policy request to use HTTP(s) APIs in Mowbly.
 * 
 *
 */
public interface HttpPolicyRequest extends PolicyRequest {
	/**
	 * Protocol codes returned by getProtocol. These ints are what the protocols constraint is
	 * applied to, so renumbering them changes which configured values match.
	 */
	public static final int PROTOCOL_HTTP = 0;
	public static final int PROTOCOL_HTTPS = 1;
	public static final int PROTOCOL_OTHER = 2;
	
	/**
	 * Network type codes returned by getNetworkType. They are applied to the network_type
	 * constraint in the same way as the protocol codes.
	 */
	public static final int NETWORK_TYPE_NONE = 0;
	public static final int NETWORK_TYPE_WIFI = 1;
	public static final int NETWORK_TYPE_CELLULAR = 2;
	public static final int NETWORK_TYPE_CELLULAR_ROAMING = 3;
	public static final int NETWORK_TYPE_OTHER = 4;

	/**
	 * Returns the protocol used by the origin of the request
	 * @return - the protocol used
	 */
	public int getProtocol();
	
	public int getNetworkType();
	
	/**
	 * Returns the URL which is the origin of the request.
	 * @return String
	 */
	public String getUrl();
}
