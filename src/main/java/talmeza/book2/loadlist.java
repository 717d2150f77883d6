/*
 * Decides in the background whether the stored book list is stale, then sets up the pager on the
 * UI thread. doInBackground compares the stored fetch date of the category-0 list with today's
 * month and day. onPostExecute installs the fragment adapter and padding. It starts updatelist
 * only when the caller passed up as true and the list is stale or missing.
 */
package talmeza.book2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Date;

class loadlist extends AsyncTask<String, Void, String> {
	private ViewPager pager;
	protected Context con;
	private FragmentManager fm;
	private boolean up = false;
	private boolean doit = false;

	public loadlist(Context con, ViewPager pager, FragmentManager fm,
			boolean up) {
		this.pager = pager;
		this.con = con;
		this.fm = fm;
		this.up = up;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(String... params) {

		// The month and day are compared as integers, so "0307" and "307" both equal 307. The same
		// date in another year counts as current.
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
		Date dt = new Date();
		String today = sdf.format(dt);
		DBHelper DH = new DBHelper(con, 1, 1);
		SQLiteDatabase db = DH.getReadableDatabase();
		// Only the first stored row with category "0" is checked; the limit is also bound as the
		// string "1".
		Cursor cursor = db.rawQuery(
				"select getdate from newbooklist where cate = ? limit ?",
				new String[] { "0", "1" });

		// an update is due when no list is stored or it was fetched on another day
		if (cursor.moveToNext()) {
			String getdate = cursor.getString(0);
			System.out.print("getdate=" + getdate + " " + today);
			if (getdate == null) {
				doit = true;
			} else if (Integer.parseInt(getdate) != Integer
					.parseInt(today)) {
				doit = true;
			}
		} else {
			doit = true;
		}
		cursor.close();
		DH.close();

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// The pager is a view, so its adapter is attached here on the UI thread.
		MyFragmentPagerAdapter pagerAdapter = new MyFragmentPagerAdapter(
				fm, con);
		pager.setAdapter(pagerAdapter);
		// Keeps up to 3 pages on each side of the current one alive, so swiping to them does not
		// recreate their fragments.
		pager.setOffscreenPageLimit(3);

		if (function.isSmartphoneOrTablet((Activity) con) == true) {
			// The bottom padding is 60 dp when the device check returns true, otherwise 50 dp,
			// converted to pixels for this display.
			pager.setPadding(0, 0, 0, function.dpToPx(con, 60));
		} else {
			pager.setPadding(0, 0, 0, function.dpToPx(con, 50));
		}
		if (up && doit) {
			new updatelist(con, pager, fm).execute();
		}
	}

}
