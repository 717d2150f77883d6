/*
 * Static helpers with no shared state, each usable from any screen that has a Context.
 */
package talmeza.book2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;

/** Shared helpers: unit conversion, the JSON test, screen size, bitmap decoding and button icons. */
public class function {

	public static int dpToPx(Context con, int dp) {
		// Multiplies by the display density and rounds: 10 dp at density 1.5 gives 15 px, and
		// pxToDp divides the same way, so 15 px gives back 10.
		return Math.round(dp * con.getResources().getDisplayMetrics().density);
	}

	public static int pxToDp(Context con, int px) {
		return Math.round(px / con.getResources().getDisplayMetrics().density);
	}

	/** The same rule as keyboard.isJson: true only for a JSON object. */
	public static boolean isJson(String value) {
		return keyboard.isJson(value);
	}

	/** True on a phone-sized screen (small or normal), false on a large or extra-large one. */
	public static boolean isSmartphoneOrTablet(Activity ac) {
		// Masks out the size bits of screenLayout, which run small, normal, large and xlarge in
		// increasing order, so anything below large counts as a phone, including an undefined size
		// of 0.
		int size = ac.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Decode options that scale a bitmap down by the sample size n. */
	public static BitmapFactory.Options getBitmapOptions(int n) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// An n of 4 decodes a quarter of the width and the height.
		options.inSampleSize = n;
		return options;
	}

	/** Puts the drawable on the button's side (0 left, 1 top, 2 right, 3 bottom), centred with the text. */
	public static void set_button_Drawable_center(Context con, Button button, int drawable, int side) {
		Drawable d = con.getResources().getDrawable(drawable);
		// setCompoundDrawables draws at the bounds it is given, so the intrinsic size is set
		// first. The other three sides are null and clear any drawable there. A side outside 0 to
		// 3 throws.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		Drawable[] sides = new Drawable[4];
		sides[side] = d;
		button.setCompoundDrawables(sides[0], sides[1], sides[2], sides[3]);
		button.setGravity(Gravity.CENTER);
	}
}
