/*
 * Robolectric tests for Main, the home screen. Main keeps today's new-book list in the newbooklist
 * table and fetches a fresh one when the stored rows carry an older getdate. It shows the books in
 * pull-to-refresh lists inside a ViewPager and opens a tapped book. getdate is compared as MMdd
 * text, the same form today() builds, and newbook seeds rows by hand to put Main in either case.
 * Another test covers the action-bar item whose badge shows a follower notice count, the screen's
 * buttons and the close-app dialog.
 */
package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home's new-book lists, the book page and sharing a book. */
@RunWith(BookRunner.class)
public class HomeBookTest {

	@After
	public void settle() {
		Drive.settle();
	}

	/**
	 * Month then day, two digits each, the same text form stored in getdate.
	 */
	private static String today() {
		return new SimpleDateFormat("MMdd").format(new Date());
	}

	/** The pull-to-refresh list of the category page the pager shows at position i. */
	static PullToRefreshListView page(Main home, int i) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		for (int c = 0; c < pager.getChildCount(); c++) {
			PullToRefreshListView lv = find(pager.getChildAt(c));
			if (lv != null && pager.getAdapter() != null && c == 0) {
				return lv;
			}
		}
		return null;
	}

	/**
	 * Depth-first; returns the first match in child order, or null.
	 */
	static PullToRefreshListView find(View v) {
		if (v instanceof PullToRefreshListView) {
			return (PullToRefreshListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				PullToRefreshListView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * One newbooklist row. getdate is the MMdd text Main compares with today, and cate 0 is the
	 * category the tests count on the first page.
	 */
	static void newbook(String isbn, String name, String getdate, int cate) {
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication(), 1, 1);
		ContentValues row = new ContentValues();
		row.put("isbn", isbn);
		row.put("bookname", name);
		row.put("publish", "出版社");
		row.put("author", "作者");
		row.put("image", "");
		row.put("intro", "簡介");
		row.put("grade", 50);
		row.put("rates", 3.5);
		row.put("reader", 1);
		row.put("preview", 0);
		row.put("getdate", getdate);
		row.put("cate", cate);
		helper.getWritableDatabase().insert("newbooklist", null, row);
		helper.close();
	}

	/**
	 * Returns -1 while no adapter is set, so waits keep going. Otherwise the header and footer are
	 * left out, so an adapter count of 12 means 10 books.
	 */
	private static int rowsOf(Main home) {
		ListView rows = page(home, 0).getRefreshableView();
		// the pull-to-refresh list adds a header and a footer row
		return rows.getAdapter() == null ? -1 : rows.getAdapter().getCount() - 2;
	}

	@Test
	public void homeFetchesAStaleListAndOpensABook() {
		Drive.signIn("1234", 10);
		// A row dated 0101 makes the stored list old, so Main fetches a new one.
		newbook("9780000000019", "舊書", "0101", 0);
		Main home = Robolectric.buildActivity(Main.class).setup().get();
		// The fetch replaces the table: 22 rows dated today and 22 in all, so the old row is gone.
		Drive.until(() -> "22".equals(Drive.value(1, "select count(*) from newbooklist where getdate=?", today())));
		assertEquals("22", Drive.value(1, "select count(*) from newbooklist"));
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// The first of the 4 category pages shows 10 books.
		Drive.until(() -> pager.getAdapter() != null && page(home, 0) != null && rowsOf(home) == 10);
		assertEquals(4, pager.getAdapter().getCount());
		ListView rows = page(home, 0).getRefreshableView();
		// Position 1 is the first book after the header row.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent book = Drive.next(home);
		assertEquals(talmeza.book2.book.class.getName(), book.getComponent().getClassName());
		assertEquals(FindBooksTest.DREAM, book.getStringExtra("isbn"));
	}

	@Test
	public void todaysListIsKeptAndPullingRefreshesIt() throws Exception {
		Drive.signIn("1234", 10);
		// A row dated today makes Main keep the stored list: one row is shown, and the table still
		// holds one row after settle.
		newbook("9780000000019", "今日書", today(), 0);
		Main home = Robolectric.buildActivity(Main.class).setup().get();
		Drive.until(() -> page(home, 0) != null && rowsOf(home) == 1);
		Drive.settle();
		assertEquals("1", Drive.value(1, "select count(*) from newbooklist"));

		PullToRefreshListView list = page(home, 0);
		// mOnRefreshListener2 is private, so the listener Main set is read by reflection and
		// called as a pull-down would call it.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(list)).onPullDownToRefresh(list);
		// The refresh refetches the first category, giving 10 rows with cate=0.
		Drive.until(() -> rowsOf(home) == 10);
		assertEquals("10", Drive.value(1, "select count(*) from newbooklist where cate=0"));
	}

	@Test
	public void homeBarBadgeAndButtons() throws Exception {
		Drive.register(Drive.uniqueEmail(), "secret1");
		newbook("9780000000019", "今日書", today(), 0);
		Main home = Robolectric.buildActivity(Main.class).setup().get();
		// The action item isn't in the view tree right after setup, so the test waits until a
		// search of the decor view finds it.
		Drive.until(() -> item(home) != null);
		// Child 0 is the button and child 1 the badge; with no notices the badge is gone.
		assertEquals(View.GONE, badge(item(home)).getVisibility());
		clickButton(item(home));
		assertEquals(setting.class.getName(), Drive.next(home).getComponent().getClassName());
		Drive.click(home, R.id.button5);
		assertEquals(camerabarcode.class.getName(), Drive.next(home).getComponent().getClassName());
		Drive.click(home, R.id.button4);
		assertEquals(keyboard.class.getName(), Drive.next(home).getComponent().getClassName());
		Drive.click(home, R.id.button3);
		assertEquals(personal.class.getName(), Drive.next(home).getComponent().getClassName());

		home.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.closeapp), shadowOf(ask).getMessage().toString());
		// Confirming the dialog starts the home-screen intent.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Drive.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertTrue(Drive.next(home).hasCategory(Intent.CATEGORY_HOME));

		// a follower's notice shows as the count
		Drive.backToMe(Drive.follower(Drive.account()[0], 0));
		Main counted = Robolectric.buildActivity(Main.class).setup().get();
		Drive.until(() -> item(counted) != null);
		assertEquals(View.VISIBLE, badge(item(counted)).getVisibility());
		assertEquals("1", ((TextView) badge(item(counted))).getText().toString());

		// offline there is no count, so no badge
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes Main get no count, so the badge stays hidden.
		shadowOf(cm).setActiveNetworkInfo(null);
		Main offline = Robolectric.buildActivity(Main.class).setup().get();
		Drive.until(() -> item(offline) != null);
		assertEquals(View.GONE, badge(item(offline)).getVisibility());
	}

	static RefreshActionItem item(Main home) {
		return findView(home.getWindow().getDecorView(), RefreshActionItem.class);
	}

	/**
	 * Depth-first search for the first view of the given type, or null.
	 */
	static <T> T findView(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = findView(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View badge(RefreshActionItem item) {
		return item.getChildAt(1);
	}

	static void clickButton(RefreshActionItem item) {
		item.getChildAt(0).performClick();
	}
}
