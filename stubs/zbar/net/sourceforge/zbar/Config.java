/*
 * Replacement for ZBar's Java classes: only the members that the app calls. Decoding of the
 * camera's Y800 (8-bit greyscale) frames is handed on to zxing.
 */
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
