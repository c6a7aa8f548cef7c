package de.jallavia.qetcher.liferay.abstraction;

import java.util.Date;

public interface Image {
	String getType();

	byte[] getTextObj();

	long getImageId();

	void setHeight(int height);

	void setWidth(int width);

	int getHeight();

	int getWidth();

	void setModifiedDate(Date modifiedDate);

	/**
	 * Takes raw bytes; the type is set separately through setType.
	 */
	void setTextObj(byte[] inputBytes);

	void setType(String type);
}
