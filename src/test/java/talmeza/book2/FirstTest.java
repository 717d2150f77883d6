package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launch job: first's intro for a new device, or ten or Main for a signed-in user. */
@RunWith(BookRunner.class)
public class FirstTest {

	/** Stores an active profile with the given testres and n books in list 1. */
	static void signIn(String testres, int books) {
		DBHelper profiles = new DBHelper(RuntimeEnvironment.getApplication(), 1, 1);
		SQLiteDatabase db = profiles.getWritableDatabase();
		ContentValues profile = new ContentValues();
		profile.put("uid", 7);
		profile.put("email", "reader@example.com");
		profile.put("nick", "reader");
		profile.put("checkcode", "cc7");
		profile.put("status", "Y");
		profile.put("testres", testres);
		db.insert("profile", null, profile);
		profiles.close();
		DBHelper lists = new DBHelper(RuntimeEnvironment.getApplication(), 2, 2);
		SQLiteDatabase mybook = lists.getWritableDatabase();
		for (int i = 0; i < books; i++) {
			ContentValues relation = new ContentValues();
			relation.put("cate_id", 1);
			relation.put("isbn", 9780000000000L + i);
			mybook.insert("MyCateRelation", null, relation);
		}
		lists.close();
	}

	private Intent launchAndWait() {
		first activity = Robolectric.buildActivity(first.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void newDeviceShowsTurningIntroWithRegisterAndLogin() {
		first activity = Robolectric.buildActivity(first.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpagerLayout);
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.regbtn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginbtn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.load).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radio1)).isChecked());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.findViewById(R.id.regbtn).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(login.class.getName(), next.getComponent().getClassName());
		assertEquals("reg", next.getStringExtra("type"));
	}

	@Test
	public void signedInUserWithFewBooksGoesToTen() {
		signIn("2143", 3);
		assertEquals(ten.class.getName(), launchAndWait().getComponent().getClassName());
	}

	@Test
	public void signedInUserWithTenBooksAndResultGoesToMain() {
		signIn("2143", 10);
		assertEquals(Main.class.getName(), launchAndWait().getComponent().getClassName());
	}

	@Test
	public void tenBooksWithoutResultStillGoToTen() {
		signIn(null, 10);
		assertEquals(ten.class.getName(), launchAndWait().getComponent().getClassName());
	}
}
