/*
 * Replacement for ZBar's Java classes: only the members that the app calls. Decoding of the
 * camera's Y800 (8-bit greyscale) frames is handed on to zxing.
 */
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
