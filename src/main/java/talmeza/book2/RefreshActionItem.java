/*
 * Builds a frame holding a centred button with a badge over its top-right corner that starts
 * hidden. Clicks go to the listener set with setRefreshActionListener, if there is one. showBadge
 * and hideBadge only fill and toggle the badge. setMenuItem copies the item's title into the
 * button's accessibility description.
 */
package talmeza.book2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

/**
 * The action view of Main's menu item tmore: a button that reports its clicks to a
 * RefreshActionListener, with a badge in its corner for the unread count.
 */
public class RefreshActionItem extends FrameLayout {

	public interface RefreshActionListener {
		void onRefreshButtonClick(RefreshActionItem sender);
	}

	/**
	 * Null until it is set; clicks made before then are ignored.
	 */
	private RefreshActionListener mRefreshActionListener;
	private final Button mButton;
	private final TextView mBadge;

	public RefreshActionItem(Context context) {
		super(context);
		mButton = new Button(context);
		mButton.setText(R.string.refresh_badge_btn);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRefreshActionListener != null) {
					mRefreshActionListener.onRefreshButtonClick(RefreshActionItem.this);
				}
			}
		});
		// Added before the badge, so the badge draws above it.
		addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mBadge = new TextView(context);
		mBadge.setBackgroundColor(Color.parseColor("#c83c3c"));
		mBadge.setTextColor(Color.WHITE);
		// The badge is at least 10 dp square, so an empty badge still shows as a dot; at density 2
		// that is 20 px.
		mBadge.setMinWidth(function.dpToPx(context, 10));
		mBadge.setMinHeight(function.dpToPx(context, 10));
		mBadge.setGravity(Gravity.CENTER);
		// Hidden and taking no space until showBadge is called.
		mBadge.setVisibility(View.GONE);
		addView(mBadge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void setMenuItem(MenuItem menuItem) {
		mButton.setContentDescription(menuItem.getTitle());
	}

	public void setRefreshActionListener(RefreshActionListener listener) {
		mRefreshActionListener = listener;
	}

	/** Shows the badge as a plain dot. */
	public void showBadge() {
		showBadge(null);
	}

	/** Shows the badge with the text, or as a plain dot when the text is null. */
	public void showBadge(String text) {
		mBadge.setText(text == null ? "" : text);
		mBadge.setVisibility(View.VISIBLE);
	}

	public void hideBadge() {
		mBadge.setVisibility(View.GONE);
	}
}
