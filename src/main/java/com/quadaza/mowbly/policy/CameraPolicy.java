/*
 * Checks camera and image access for a CameraPolicyRequest against four boolean constraints.
 * enforce chooses which checks to run from the request's flags. Each check applies true to its
 * constraint and skips any constraint that is not defined. The first violation ends enforcement
 * and is rethrown as a PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * This policy object implements access control for the following:
 * 1. Camera 
 * 2. Gallery read and write
 * 3. Write to SD card
 */
public class CameraPolicy extends ConstraintsAwarePolicy {
	
	public final static String NAME = "CameraPolicy";
	
	public final static String CAMERA_ACCESS_CONSTRAINT = "camera_access";
	public final static String GALLERY_READ_ACCESS_CONSTRAINT = "gallery_read_access";
	public final static String GALLERY_WRITE_ACCESS_CONSTRAINT = "gallery_write_access";
	public final static String WRITE_IMAGE_TO_SDCARD_CONSTRAINT = "write_image_to_sdcard";
	
	protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {{
		add(WRITE_IMAGE_TO_SDCARD_CONSTRAINT, BooleanConstraint.class);
		add(CAMERA_ACCESS_CONSTRAINT, BooleanConstraint.class);
		add(GALLERY_READ_ACCESS_CONSTRAINT, BooleanConstraint.class);
		add(GALLERY_WRITE_ACCESS_CONSTRAINT, BooleanConstraint.class);
	}};
	
	public CameraPolicy(ConstraintsBuilder constraintsBuilder) {
		super(constraintsBuilder);
	}

	@Override
	public void enforce(PolicyRequest policyRequest) throws PolicyViolationException {
		if (policyRequest != null) {
			if (policyRequest instanceof CameraPolicyRequest) {
				CameraPolicyRequest request = (CameraPolicyRequest) policyRequest;
				
				try {
					// A take-picture request wins over a choose-picture request. It checks camera
					// access first and then at most one storage target. Gallery write is checked
					// when both save flags are set, and the SD card only when gallery saving is
					// off. A request that neither takes nor chooses a picture passes without any
					// check.
					if (request.isTakePictureRequest()) {
						checkCameraAccess();
						
						if (request.isSaveToGallery()) {
							checkGalleryWriteAccess();
						} else if (request.isSaveToSDCard()) {
							checkSDCardWriteAccess();
						}
					} else if (request.isChoosePictureRequest()) {
						checkGalleryReadAccess();
					}
				} catch (ConstraintViolationException e) {
					throw new PolicyViolationException(e);
				}
			} else {
				throw new IllegalArgumentException("request has to be an instance of CameraPolicyRequest");
			}
		} else {
			throw new NullPointerException("request cannot be null");
		}
	}
	
	private void checkBooleanConstraint(String constraintName) throws ConstraintViolationException {
		// When the named constraint is not defined, the action is not restricted by this check.
		// Otherwise apply(true) hands the constraint a request for that action to accept or
		// refuse.
		final BooleanConstraint bc = (BooleanConstraint) getConstraint(constraintName);
		if (bc != null) {
			bc.apply(true);
		}
	}
	
	protected void checkCameraAccess() throws ConstraintViolationException {
		checkBooleanConstraint(CAMERA_ACCESS_CONSTRAINT);
	}
	
	protected void checkGalleryReadAccess() throws ConstraintViolationException {
		checkBooleanConstraint(GALLERY_READ_ACCESS_CONSTRAINT);
	}
	
	protected void checkGalleryWriteAccess() throws ConstraintViolationException {
		checkBooleanConstraint(GALLERY_WRITE_ACCESS_CONSTRAINT);
	}
	
	protected void checkSDCardWriteAccess() throws ConstraintViolationException {
		checkBooleanConstraint(WRITE_IMAGE_TO_SDCARD_CONSTRAINT);
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public ConstraintDefinitions getDefinitions() {
		return sConstraintDefinitions;
	}
}
