package com.quadaza.mowbly.policy;

/**
 * This interface should be implemented in order to use CameraPolicy object.
 */
public interface CameraPolicyRequest extends PolicyRequest {

	/**
	 * @return true if the use case is to take a picture.
	 */
	public boolean isTakePictureRequest();
	
	/**
	 * @return true if image taken from camera, has to saved to the gallery.
	 */
	public boolean isSaveToGallery();
	
	/**
	 * @return true if image taken from camera, has to saved to SD Card.
	 */
	public boolean isSaveToSDCard();
	
	/**
	 * @return true if the use case is to choose an image from the gallery.
	 */
	public boolean isChoosePictureRequest();
}
