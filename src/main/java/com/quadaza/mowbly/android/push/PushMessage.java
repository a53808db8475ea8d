package com.quadaza.mowbly.android.push;

/**
 * What inbox and outbox messages share: the local row identifier, the action (0 custom, 1 wipe),
 * the account, the space (0 dev, 1 test, 2 prod), the data, title and message, and an image
 * (path and type: 1 drawable, 2 file, 3 url).
 */
public class PushMessage {

	protected long identifier;
	protected int action;
	protected String accountName;
	protected int space;
	protected String data;
	protected String title;
	protected String message;
	protected String imagePath;
	protected int imageType;

	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public int getSpace() {
		return space;
	}

	public void setSpace(int space) {
		this.space = space;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}
}
