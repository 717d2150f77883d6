/*
 * Builds everything in onCreate: a custom action bar whose back button acts like the back key, a
 * message picked from the msg extra, and a count of the MyCateRelation rows for category 1, read
 * once. The scan and search buttons both go through open, which tags the next screen with from=ten
 * and closes this one. Back always returns to ten, not to the previous screen.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown after an attempt to add a book to the first ten (extra msg: succ, err1, err2, err3) or
 * from ten's add button (no msg): the message, how many of ten books list 1 holds, and the ways
 * to find another book. Back returns to ten.
 */
public class ten_addlist extends Activity {
	private Context con = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ten_addlist);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		TextView bartitle = (TextView) findViewById(R.id.bartitle);
		bartitle.setText(R.string.book_title_ten_addlist);
		Button topbtn1 = (Button) actionBar.getCustomView().findViewById(R.id.topbtn1);
		topbtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		// A missing extra gives null, which matches none of the codes and hides the message view.
		String msg = getIntent().getStringExtra("msg");
		TextView msgtext = (TextView) findViewById(R.id.textView1);
		if ("succ".equals(msg)) {
			msgtext.setText(R.string.ten_addlist_succ);
		} else if ("err1".equals(msg)) {
			msgtext.setText(R.string.ten_addlist_err1);
		} else if ("err2".equals(msg)) {
			msgtext.setText(R.string.ten_addlist_err2);
		} else if ("err3".equals(msg)) {
			msgtext.setText(R.string.ten_addlist_err3);
		} else {
			msgtext.setVisibility(View.GONE);
		}

		DBHelper DH = new DBHelper(con, 2, 2);
		SQLiteDatabase db = DH.getReadableDatabase();
		// count(*) always yields one row, so moveToFirst succeeds even for an empty list and the
		// count is 0.
		Cursor cursor = db.rawQuery("select count(*) from MyCateRelation where cate_id=?", new String[] { "1" });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		DH.close();
		TextView counttext = (TextView) findViewById(R.id.textView2);
		counttext.setText(getString(R.string.ten_addlist_count, count));

		Button scanbtn = (Button) findViewById(R.id.button1);
		scanbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				open(camerabarcode.class);
			}
		});
		Button searchbtn = (Button) findViewById(R.id.button2);
		searchbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				open(keyboard.class);
			}
		});
	}

	/**
	 * Finishing here keeps this screen off the back stack, so backing out of the scanner or the
	 * search does not land on it again.
	 */
	private void open(Class<?> screen) {
		Intent intent = new Intent(con, screen);
		intent.putExtra("from", "ten");
		startActivity(intent);
		overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(con, ten.class);
		// CLEAR_TOP brings an existing ten forward and removes the screens above it, instead of
		// stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
		finish();
	}
}
