/*
 * Replacement for ZBar's Java classes: only the members that the app calls. Decoding of the
 * camera's Y800 (8-bit greyscale) frames is handed on to zxing.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	/** ZBar's scan density; zxing picks its own scan lines, so it is taken and not used. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Decodes the frame's luminance; returns the number of symbols found (0 or 1). */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (!"Y800".equals(image.format) || image.data == null) {
			return 0;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			// Only the one result that decode returns is kept, so at most one barcode is reported
			// per frame, unlike ZBar, which returns every symbol it finds in the image.
			results.symbols.add(new Symbol(result.getText()));
		} catch (ReaderException e) {
			return 0;
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
