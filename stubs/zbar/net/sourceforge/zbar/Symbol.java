/*
 * Replacement for ZBar's Java classes: only the members that the app calls. Decoding of the
 * camera's Y800 (8-bit greyscale) frames is handed on to zxing.
 */
package net.sourceforge.zbar;

public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
