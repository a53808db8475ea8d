/*
 * Enforces file-system access based on a request's read or write flag and its storage type. A read
 * checks read access and, for external storage, SD card access. A write checks write access and
 * then one storage-specific rule: SD card access for external storage, the internal size limit for
 * internal storage, or the cache size limit for cache. Constraints that were not built are
 * skipped, and violations are rethrown as PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class FilesPolicy extends ConstraintsAwarePolicy {
	public static final String NAME = "FilesPolicy";
	
	public static final String MAX_INTERNAL_FILESYSTEM_SIZE_CONSTRAINT = "max_internal_filesystem_size";
	public static final String MAX_CACHE_FILESYSTEM_SIZE_CONSTRAINT = "max_cache_filesystem_size";
	public static final String READ_ACCESS_CONSTRAINT = "read_access";
	public static final String WRITE_ACCESS_CONSTRAINT = "write_access";
	public static final String CACHE_CLEAR_FREQUENCY_CONSTRAINT = "cache_clear_frequency";
	public static final String ENCRYPT_CONSTRAINT = "encrypt";
	public static final String SDCARD_ACCESS_CONSTRAINT = "sdcard_access";
	
	protected static final ConstraintDefinitions sConstraintDefinitions;
	
	static {
		sConstraintDefinitions = new ConstraintDefinitions() {{
			add(MAX_INTERNAL_FILESYSTEM_SIZE_CONSTRAINT, ConditionalConstraint.class);
			add(WRITE_ACCESS_CONSTRAINT, BooleanConstraint.class);
			add(MAX_CACHE_FILESYSTEM_SIZE_CONSTRAINT, ConditionalConstraint.class);
			add(READ_ACCESS_CONSTRAINT, BooleanConstraint.class);
			add(ENCRYPT_CONSTRAINT, BooleanConstraint.class);
			add(SDCARD_ACCESS_CONSTRAINT, BooleanConstraint.class);
		}};
	}
	
	public FilesPolicy(ConstraintsBuilder builder) {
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
		
		if(!(request instanceof FilesPolicyRequest)) {
			throw new IllegalArgumentException("request has to be an instance of FilesPolicyRequest");
		}
		
		FilesPolicyRequest filesRequest = (FilesPolicyRequest) request;
		
		try {
			// The storage type is read once, before branching, and compared with the
			// FilesPolicyRequest constants.
			int storageType = filesRequest.getStorageType();
			// Read takes precedence over write. A request reporting both flags is checked only as
			// a read, and one reporting neither passes with no checks.
			if(filesRequest.isReadRequest()) {
				checkReadAccess();
				// Reads from internal storage or cache need only read access; no size limit
				// applies to reading.
				if(storageType == FilesPolicyRequest.EXTERNAL_STORAGE) {
					checkSDCardAccess();
				}
			} else if(filesRequest.isWriteRequest()) {
				checkWriteAccess();
				// For example, a write with storage type 2 (CACHE) checks write access and then
				// applies the cache size constraint to getCacheStorageSizeUsed(). A write with an
				// unknown type such as 3 checks write access only.
				if(storageType == FilesPolicyRequest.EXTERNAL_STORAGE) {
					checkSDCardAccess();
				} else if(storageType == FilesPolicyRequest.INTERNAL_STORAGE) {
					checkInternalStorageSize(filesRequest.getInternalStorageSizeUsed());
				} else if(storageType == FilesPolicyRequest.CACHE) {
					checkCacheStorageSize(filesRequest.getCacheStorageSizeUsed());
				}
			}
		} catch(ConstraintViolationException e) {
			throw new PolicyViolationException(e);
		}
	}
	
	private void checkBooleanConstraint(String name) throws ConstraintViolationException {
		BooleanConstraint constraint = (BooleanConstraint) getConstraint(name);
		if(constraint != null) {
			constraint.apply(true);
		}
	}
	
	/**
	 * Shared by both size checks. The size is handed to the built ConditionalConstraint, which
	 * decides whether it is within the configured value; a missing constraint allows any size.
	 */
	private void checkConditionalConstraint(String name, long size) throws ConstraintViolationException {
		ConditionalConstraint constraint = (ConditionalConstraint) getConstraint(name);
		if(constraint != null) {
			constraint.apply(size);
		}
	}
	
	protected void checkReadAccess() throws ConstraintViolationException {
		checkBooleanConstraint(READ_ACCESS_CONSTRAINT);
	}
	
	protected void checkWriteAccess() throws ConstraintViolationException {
		checkBooleanConstraint(WRITE_ACCESS_CONSTRAINT);
	}
	
	protected void checkSDCardAccess() throws ConstraintViolationException {
		checkBooleanConstraint(SDCARD_ACCESS_CONSTRAINT);
	}

	protected void checkInternalStorageSize(long size) throws ConstraintViolationException {
		checkConditionalConstraint(MAX_INTERNAL_FILESYSTEM_SIZE_CONSTRAINT, size);
	}
	
	protected void checkCacheStorageSize(long size) throws ConstraintViolationException {
		checkConditionalConstraint(MAX_CACHE_FILESYSTEM_SIZE_CONSTRAINT, size);
	}
	
	@Override
	public String getName() {
		return NAME;
	}
}
