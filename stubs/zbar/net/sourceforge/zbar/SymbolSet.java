/*
 * Replacement for ZBar's Java classes: only the members that the app calls. Decoding of the
 * camera's Y800 (8-bit greyscale) frames is handed on to zxing.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
	final List<Symbol> symbols = new ArrayList<Symbol>();

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}
