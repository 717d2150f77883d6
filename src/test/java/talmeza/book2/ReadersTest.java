/*
 * Drives the reader screens under Robolectric: the personal page for the signed-in account or for
 * another uid, with its three tabs of lists, books and reviews, plus the fans and following lists,
 * the readers of one book and the ten_result screen. Each test first sets up accounts, lists and
 * reviews through Drive and ReviewsTest, then builds an activity from an Intent and passes
 * Drive.until a condition on the views it is about to assert on. Tests read me() before calling
 * Drive.register again, so that uid names an earlier account while the page is viewed by a later
 * one. Drive.settle runs after every test.
 */
package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Readers: my page and others', fans and following, readers of a book, the test result. */
@RunWith(BookRunner.class)
public class ReadersTest {
	static final String MIRROR = "9789861005928"; // 封神演義, listed here only
	static final String PEONY = "9789861006291"; // 牡丹亭, listed by the readers-of-a-book test only

	@After
	public void settle() {
		// JUnit runs @After methods after every test, failed ones included, so this settle always
		// closes a test.
		Drive.settle();
	}

	static String me() {
		// The first element of Drive.account() serves as the uid everywhere: page(...) receives it
		// as "uid", and the fans tests compare it against the "uid" extra of the intents they
		// start.
		return Drive.account()[0];
	}

	/**
	 * Extras come as key, value pairs: page("tab", "2") puts tab=2 at i=0 and stops at i=2. An odd
	 * count makes extras[i + 1] run past the end and throws ArrayIndexOutOfBoundsException. The
	 * method returns only once the TabHost widget holds three tabs, so callers can read the
	 * embedded tab activity straight away.
	 */
	static personal page(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), personal.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		personal screen = Robolectric.buildActivity(personal.class, intent).setup().get();
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		Drive.until(() -> tabs.getTabWidget().getChildCount() == 3);
		return screen;
	}

	private static String text(Activity a, int id) {
		// The id must name a TextView, or the cast throws ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A reader with a public list holding a book and a secret list, backed up to the server. */
	static String readerWithLists(String email, String isbn) {
		// me() at the end is read after this register call, so it yields this reader's uid.
		Drive.register(email, "secret1");
		// List 3 receives the first book. The second list is created with "Y", and its id comes
		// back as a string that is parsed to add a second book to it.
		Drive.addBook(3, isbn, "書");
		Drive.addBook(Integer.parseInt(Drive.newList("秘密", "Y")), FindBooksTest.DREAM, "紅樓夢");
		// The upload comes last, so it carries both lists with their books.
		Drive.uploadLists();
		return me();
	}

	@Test
	public void myPageShowsMyCountsAndTabs() {
		readerWithLists(Drive.uniqueEmail(), MIRROR);
		ReviewsTest.write(MIRROR, 4, "神怪大戰");
		personal screen = page();
		// textView2 must read "1" before anything else on the page is checked.
		Drive.until(() -> text(screen, R.id.textView2).equals("1"));
		assertTrue(text(screen, R.id.textView1).startsWith("r"));
		// On the owner's own page the follow button is gone.
		assertEquals(View.GONE, screen.findViewById(R.id.follow).getVisibility());

		personal_booklist lists = (personal_booklist) screen.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) lists.findViewById(R.id.gridViewContacts);
		// The owner's page shows four cells here. The same setup seen by another reader in
		// anotherReadersPageFollowAndUnfollow shows three, so one list is shown only to its owner.
		Drive.until(() -> grid.getChildCount() == 4);
		// Cell 3 is the last of the four. Its blist opens booklist_books and its button1 opens
		// booklist_edit. Drive.next is called after each click to take the intent that click
		// started.
		grid.getChildAt(3).findViewById(R.id.blist).performClick();
		Intent books = Drive.next(lists);
		assertEquals(booklist_books.class.getName(), books.getComponent().getClassName());
		grid.getChildAt(3).findViewById(R.id.button1).performClick();
		assertEquals(booklist_edit.class.getName(), Drive.next(lists).getComponent().getClassName());

		// button6 on the page starts ten_result.
		Drive.click(screen, R.id.button6);
		Intent result = Drive.next(screen);
		assertEquals(ten_result.class.getName(), result.getComponent().getClassName());

		// The "tab" extra picks the starting tab: "2" opens the page on index 2, the reviews tab.
		personal reviews = page("tab", "2");
		assertEquals(2, ((TabHost) reviews.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	/** The first row of a tab's list, once its pages are laid out. */
	private static View firstRow(Activity tab) {
		ListView list = (ListView) tab.findViewById(R.id.listView1);
		// A row counts as ready only once its first child holds imageView2, not merely when the
		// list has a child.
		Drive.until(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.imageView2) != null);
		return list.getChildAt(0);
	}

	/** Clicks the book link on a row's first page: the page without the edit and delete buttons. */
	private static void openFirstPage(View row) {
		ViewGroup pager = (ViewGroup) row.findViewById(R.id.viewpagerLayout);
		// Every pager page that lacks imageView3 gets its first child clicked. If several such
		// pages exist, each is clicked in order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.imageView3) == null) {
				((ViewGroup) pager.getChildAt(i)).getChildAt(0).performClick();
			}
		}
	}

	@Test
	public void myBooksAndReviewsTabsAndTheCompactHeader() {
		readerWithLists(Drive.uniqueEmail(), MIRROR);
		ReviewsTest.write(MIRROR, 3, "熱鬧");
		personal screen = page();
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);

		// Tab 1 holds the books and tab 2 the reviews. getCurrentActivity() is read right after
		// setCurrentTab so it returns the activity embedded for that tab.
		tabs.setCurrentTab(1);
		Activity books = screen.getLocalActivityManager().getCurrentActivity();
		View book = firstRow(books);
		openFirstPage(book);
		// The book link carries the ISBN as "isbn". imageView3 on the same row opens book_manage.
		assertEquals(MIRROR, Drive.next(books).getStringExtra("isbn"));
		book.findViewById(R.id.imageView3).performClick();
		assertEquals(book_manage.class.getName(), Drive.next(books).getComponent().getClassName());

		tabs.setCurrentTab(2);
		Activity reviews = screen.getLocalActivityManager().getCurrentActivity();
		View review = firstRow(reviews);
		openFirstPage(review);
		Intent read = Drive.next(reviews);
		// Reading a review carries its text as "reviewtxt". Changing it opens comment with from
		// "p", which ReviewsTest shows leads back to personal at tab "2".
		assertEquals(book_readcomment.class.getName(), read.getComponent().getClassName());
		assertEquals("熱鬧", read.getStringExtra("reviewtxt"));
		review.findViewById(R.id.imageView3).performClick();
		Intent change = Drive.next(reviews);
		assertEquals(comment.class.getName(), change.getComponent().getClassName());
		assertEquals("p", change.getStringExtra("from"));
		// imageView2 deletes the review. Drive.settle comes before the toast is read.
		review.findViewById(R.id.imageView2).performClick();
		Drive.settle();
		assertEquals(reviews.getString(R.string.book_comment_delsucc), ShadowToast.getTextOfLatestToast());

		// The books tab is selected again before the adapter count is taken, so shown is the count
		// from before the delete.
		tabs.setCurrentTab(1);
		ListView shelf = (ListView) books.findViewById(R.id.listView1);
		int shown = shelf.getAdapter().getCount();
		book.findViewById(R.id.imageView2).performClick();
		// The count is taken over all MyCateRelation rows for the ISBN, so none may remain after
		// the one delete.
		assertEquals("0", Drive.value(2, "select count(*) from MyCateRelation where isbn=?", MIRROR));
		// the deleted book leaves the list
		assertEquals(shown - 1, shelf.getAdapter().getCount());

		// Scrolled down by 100dp, the compact header sinfo shows. Back at the top it hides again.
		VerticalScrollview scroll = (VerticalScrollview) screen.findViewById(R.id.scrollView1);
		scroll.scrollTo(0, function.dpToPx(screen, 100));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sinfo).getVisibility());
		scroll.scrollTo(0, 0);
		assertEquals(View.GONE, screen.findViewById(R.id.sinfo).getVisibility());
	}

	@Test
	public void anotherReadersPageFollowAndUnfollow() {
		String owner = readerWithLists(Drive.uniqueEmail(), MIRROR);
		Drive.register(Drive.uniqueEmail(), "secret1");
		// The viewer is the second account, so the owner's page shows follow controls.
		personal screen = page("uid", owner);
		// While hasfollow is gone the viewer does not follow the owner yet, and textView3 reads
		// "0".
		Drive.until(() -> screen.findViewById(R.id.hasfollow).getVisibility() == View.GONE);
		assertEquals("0", text(screen, R.id.textView3));
		personal_booklist lists = (personal_booklist) screen.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) lists.findViewById(R.id.gridViewContacts);
		// Three cells here, against four on the owner's own page in myPageShowsMyCountsAndTabs.
		Drive.until(() -> grid.getChildCount() == 3);

		Drive.click(screen, R.id.follow);
		assertEquals(screen.getString(R.string.followsuc), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hasfollow).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.follow).getVisibility());
		// following again changes nothing
		String[] me = Drive.account();
		// This posts the same follow to the server a second time. The page built afterwards still
		// shows textView3 as "1", so a duplicate follow is not counted twice.
		Drive.post("http://www.shelfsite.example/app/setfollow.php", "u", owner, "m", me[0], "cc", me[1]);
		personal again = page("uid", owner);
		Drive.until(() -> text(again, R.id.textView3).equals("1"));
		// Clicking hasfollow unfollows, and the follow button shows again.
		Drive.click(again, R.id.hasfollow);
		assertEquals(screen.getString(R.string.unfollowsuc), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, again.findViewById(R.id.follow).getVisibility());
	}

	@Test
	public void anAccountWithNoListsShowsNone() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		String quiet = me();
		// A second account views the first account's page, which has no lists uploaded.
		Drive.register(Drive.uniqueEmail(), "secret1");
		personal screen = page("uid", quiet);
		// There is no condition to wait on here, so settle alone must let the page finish before
		// the grid is read as empty and textView2 as "0".
		Drive.settle();
		personal_booklist lists = (personal_booklist) screen.getLocalActivityManager().getCurrentActivity();
		assertEquals(0, ((GridView) lists.findViewById(R.id.gridViewContacts)).getChildCount());
		assertEquals("0", text(screen, R.id.textView2));
	}

	private static ListView people(Activity screen, int n) {
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Waits for both a set adapter and exactly n drawn rows. A list that ends with a different
		// row count never meets the condition.
		Drive.until(() -> list.getAdapter() != null && list.getChildCount() == n);
		return list;
	}

	@Test
	public void fansAndFollowingLists() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		String star = me();
		Drive.register(Drive.uniqueEmail(), "secret1");
		String fan = me();
		personal starPage = page("uid", star);
		Drive.until(() -> starPage.findViewById(R.id.follow).getVisibility() == View.VISIBLE);
		// The fan follows the star from the star's page. Both lists below depend on this follow.
		Drive.click(starPage, R.id.follow);

		// The same activity shows fans with ty "fans" and following with ty "follow". u is whose
		// list it is and m is the viewer.
		Activity fans = Robolectric.buildActivity(personal_fans.class, new Intent().putExtra("ty", "fans").putExtra("u", star).putExtra("m", fan)).setup().get();
		View row = people(fans, 1).getChildAt(0);
		// The star's only fan is the viewer, and that row shows no follow button.
		assertEquals(View.GONE, row.findViewById(R.id.follow).getVisibility());
		// Clicking a row opens that person's page, carrying their uid.
		row.performClick();
		assertEquals(fan, Drive.next(fans).getStringExtra("uid"));

		Activity following = Robolectric.buildActivity(personal_fans.class, new Intent().putExtra("ty", "follow").putExtra("u", fan).putExtra("m", fan)).setup().get();
		View followed = people(following, 1).getChildAt(0);
		assertEquals(View.VISIBLE, followed.findViewById(R.id.unfollow).getVisibility());
		// Unfollow and follow toggle which of the two buttons is visible. A settle comes between
		// each click and its check.
		followed.findViewById(R.id.unfollow).performClick();
		Drive.settle();
		assertEquals(View.VISIBLE, followed.findViewById(R.id.follow).getVisibility());
		followed.findViewById(R.id.follow).performClick();
		Drive.settle();
		assertEquals(View.VISIBLE, followed.findViewById(R.id.unfollow).getVisibility());
	}

	@Test
	public void readersOfABookWithTheirReviewOrAnInvite() {
		// Two readers put PEONY on a list and only the first reviews it. A third account, with no
		// lists, then views the book's readers.
		String reviewer = readerWithLists(Drive.uniqueEmail(), PEONY);
		ReviewsTest.write(PEONY, 5, "封神榜上有名");
		readerWithLists(Drive.uniqueEmail(), PEONY);
		Drive.register(Drive.uniqueEmail(), "secret1");
		Activity screen = Robolectric.buildActivity(book_friendlist.class, new Intent().putExtra("isbn", PEONY)
				.putExtra("book_name", "封神演義").putExtra("book_image", "").putExtra("book_author", "許仲琳")
				.putExtra("book_publish", "青松文化").putExtra("book_grade", "77")).setup().get();
		// Two rows: the two readers who listed PEONY.
		ListView list = people(screen, 2);
		// Each row's comment is read only after the row has been swiped open.
		View first = swipe(list, 0);
		assertEquals("封神榜上有名", ((TextView) first.findViewById(R.id.comment)).getText().toString());
		// For a reader with a review, nocom opens book_readcomment with that reviewer's uid as
		// "id". For the reader without one, the same button sends an invite, answered by the
		// wantreviewsuc toast.
		first.findViewById(R.id.nocom).performClick();
		Intent read = Drive.next(screen);
		assertEquals(book_readcomment.class.getName(), read.getComponent().getClassName());
		assertEquals(reviewer, read.getStringExtra("id"));

		View second = swipe(list, 1);
		assertEquals(screen.getString(R.string.nocomment), ((TextView) second.findViewById(R.id.comment)).getText().toString());
		second.findViewById(R.id.nocom).performClick();
		Drive.settle();
		assertEquals(screen.getString(R.string.wantreviewsuc), ShadowToast.getTextOfLatestToast());
		second.findViewById(R.id.follow).performClick();
		Drive.settle();
		assertEquals(screen.getString(R.string.followsuc), ShadowToast.getTextOfLatestToast());
		// swiping the open row again closes it, and the row drawn again keeps the follow just made
		View open = list.getChildAt(1);
		open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 200, 10, 0));
		open.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 40, 10, 0));
		// getChildAt(1) is called again inside the condition because the closed row may be drawn
		// as a new View, not the one held in open.
		Drive.until(() -> list.getChildAt(1).findViewById(R.id.viewpagerLayout).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.unfollow).getVisibility());
	}

	/** A sideways swipe on a row opens its side page; returns the row as drawn again. */
	private static View swipe(ListView list, int i) {
		View row = list.getChildAt(i);
		// The touch goes down at x=200 and up at x=40 on the same y=10 with no time between, a
		// 160-pixel move to the left.
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 200, 10, 0));
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 40, 10, 0));
		// The row is fetched again by index because the swipe redraws it. The wait ends once the
		// new row holds comment.
		Drive.until(() -> list.getChildAt(i).findViewById(R.id.comment) != null);
		return list.getChildAt(i);
	}

	@Test
	public void testResultDrawsTheTraitsOrSaysNotReady() {
		Drive.signIn("2143", 10);
		// Person 0, after this signIn, gets a Drawhead in frameLayout1 while textView1 stays
		// hidden.
		Activity result = Robolectric.buildActivity(ten_result.class, new Intent().putExtra("person", 0)).setup().get();
		assertTrue(((FrameLayout) result.findViewById(R.id.frameLayout1)).getChildAt(0) instanceof Drawhead);
		assertEquals(View.GONE, result.findViewById(R.id.textView1).getVisibility());

		// A person id with no result shows ten_result_notready in textView1.
		Activity other = Robolectric.buildActivity(ten_result.class, new Intent().putExtra("person", 999999)).setup().get();
		Drive.until(() -> text(other, R.id.textView1).equals(other.getString(R.string.ten_result_notready)));
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication(), 1, 1);
		ContentValues go = new ContentValues();
		go.put("testres", "go");
		// A null where clause updates testres in every profile row. Afterwards person 0 leaves
		// frameLayout1 with no children.
		helper.getWritableDatabase().update("profile", go, null, null);
		helper.close();
		Activity notYet = Robolectric.buildActivity(ten_result.class, new Intent().putExtra("person", 0)).setup().get();
		assertEquals(0, ((FrameLayout) notYet.findViewById(R.id.frameLayout1)).getChildCount());
	}

	@Test
	public void anotherReadersResultFromTheirPage() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		for (int i = 0; i < 10; i++) {
			// Ten books, ISBNs 9780000000000 through 9780000000009, go into list 1 before the
			// upload.
			Drive.addToList(1, String.valueOf(9780000000000L + i));
		}
		Drive.uploadLists();
		String owner = me();
		Drive.register(Drive.uniqueEmail(), "secret1");
		// the owner signed up on another phone: no profile of hers here
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication(), 1, 1);
		// Only the owner's profile row is removed. The viewer's row stays.
		helper.getWritableDatabase().delete("profile", "uid = ?", new String[] { owner });
		helper.close();
		personal screen = page("uid", owner);
		Drive.click(screen, R.id.button6);
		// Drive.open starts the intent that button6 produced. The frame is awaited at exactly one
		// child, which must be a Drawhead.
		Activity result = Drive.open(Drive.next(screen));
		FrameLayout frame = (FrameLayout) result.findViewById(R.id.frameLayout1);
		Drive.until(() -> frame.getChildCount() == 1);
		assertTrue(frame.getChildAt(0) instanceof Drawhead);
	}
}
