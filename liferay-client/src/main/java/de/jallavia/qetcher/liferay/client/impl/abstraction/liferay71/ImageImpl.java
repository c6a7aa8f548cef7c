/*
 * Holds one image's id, type, bytes, height, width and modified date as plain fields. The copying
 * constructor reads them from a Liferay image once, and every setter changes only this object.
 */
package de.jallavia.qetcher.liferay.client.impl.abstraction.liferay71;

import de.jallavia.qetcher.liferay.abstraction.Image;

import java.util.Date;

/**
 * A portal image as values: a new one has image id 0, others are copied from Liferay's image, so
 * changing them changes nothing in the portal.
 */
public class ImageImpl implements Image {
	/**
	 * No setter, so it stays 0 for a new image or keeps the copied id.
	 */
	private long imageId;
	private String type;
	private byte[] textObj;
	private int height;
	private int width;
	private Date modifiedDate;

	/**
	 * Leaves every field at its default: id, height and width 0, and type, bytes and date null.
	 */
	public ImageImpl() {
	}

	public ImageImpl(final com.liferay.portal.kernel.model.Image image) {
		this.imageId = image.getImageId();
		this.type = image.getType();
		this.textObj = image.getTextObj();
		this.height = image.getHeight();
		this.width = image.getWidth();
		this.modifiedDate = image.getModifiedDate();
	}

	@Override
	public long getImageId() {
		return imageId;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(final String type) {
		this.type = type;
	}

	@Override
	public byte[] getTextObj() {
		return textObj;
	}

	@Override
	public void setTextObj(final byte[] textObj) {
		this.textObj = textObj;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setHeight(final int height) {
		this.height = height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setWidth(final int width) {
		this.width = width;
	}

	@Override
	public void setModifiedDate(final Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
}
