package com.quadaza.mowbly.policy;

	/**
	 * The ContactsPolicyRequest class defines the policy request to access device Contacts in Mowbly.
	 * 
	 *
	 */
	public interface ContactsPolicyRequest extends PolicyRequest {
		/**
		 * Returns whether the policy request is a read-contacts request.
		 * @return boolean
		 */
		public abstract boolean isReadContactRequest();

		/**
		 * Returns whether the policy request is a write-contacts request.
		 * @return boolean
		 */
		public abstract boolean isWriteContactRequest();

		/**
		 * Returns whether the policy request is a delete-contacts request.
		 * @return boolean
		 */
		public abstract boolean isDeleteContactRequest();
	}
