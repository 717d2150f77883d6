/*
 * The same as a ScrollView except that each change of scroll offset, new and old x and y, is also
 * passed to the single listener set through setScrollViewListener.
 */
package talmeza.book2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that reports its scrolling to a ScrollViewListener. */
public class VerticalScrollview extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(VerticalScrollview scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;

	public VerticalScrollview(Context context) {
		super(context);
	}

	public VerticalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base class updates its state before the listener hears of it; with no listener set,
		// only the normal scroll happens.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
