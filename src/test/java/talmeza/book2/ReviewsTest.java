/*
 * Exercises the review screens under Robolectric. These are comment for writing, changing and
 * deleting the signed-in reader's review, book_comment with its three tabs, book_comment_tab fed
 * raw replies, book_readcomment for one review, and the share button leading to fbshare.
 * write(...) fills and submits the comment screen the way a user would, and ReadersTest calls it
 * to give its readers reviews. Each check clicks, then reads the next started intent, the latest
 * toast or a database value through Drive.
 */
package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Reviews: write, change and delete mine; a book's reviews; one review; sharing one. */
@RunWith(BookRunner.class)
public class ReviewsTest {
	static final String DREAM = FindBooksTest.DREAM;
	static final String LAMENT = "9789861005553"; // 鏡花緣, reviewed by no other test

	@After
	public void settle() {
		Drive.settle();
	}

	/**
	 * Only isbn varies, and the cover path is built from it. from is added only when not null, and
	 * "p" makes a saved change lead back to personal at tab "2". The screen is settled before it
	 * is returned, so a saved review already fills it.
	 */
	static comment reviewScreen(String isbn, String from) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), comment.class).putExtra("isbn", isbn)
				.putExtra("book_image", "http://books.example/covers/" + isbn + ".png").putExtra("book_name", "書")
				.putExtra("book_author", "作者").putExtra("book_publish", "出版社");
		if (from != null) {
			intent.putExtra("from", from);
		}
		comment screen = Robolectric.buildActivity(comment.class, intent).setup().get();
		Drive.settle();
		return screen;
	}

	/** Writes a review of the book through the review screen, as a user would. */
	static comment write(String isbn, int stars, String text) {
		// The rating is set and the text typed before the click, since an add missing either one
		// is refused with a toast.
		comment screen = reviewScreen(isbn, null);
		((RatingBar) screen.findViewById(R.id.ratingBar1)).setRating(stars);
		Drive.type(screen, R.id.edittext1, text);
		Drive.click(screen, R.id.button_add);
		return screen;
	}

	@Test
	public void writeThenChangeMyReview() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		comment screen = reviewScreen(DREAM, null);
		assertEquals(View.GONE, screen.findViewById(R.id.button_del).getVisibility());
		// The order of steps matters. Empty text gives book_comment_err, text without stars gives
		// book_comment_err2, and only with four stars set does the add succeed.
		Drive.click(screen, R.id.button_add);
		assertEquals(screen.getString(R.string.book_comment_err), ShadowToast.getTextOfLatestToast());
		Drive.type(screen, R.id.edittext1, "好看");
		Drive.click(screen, R.id.button_add);
		assertEquals(screen.getString(R.string.book_comment_err2), ShadowToast.getTextOfLatestToast());

		((RatingBar) screen.findViewById(R.id.ratingBar1)).setRating(4);
		Drive.click(screen, R.id.button_add);
		assertEquals(screen.getString(R.string.book_comment_succ), ShadowToast.getTextOfLatestToast());
		Intent back = Drive.next(screen);
		assertEquals(talmeza.book2.book.class.getName(), back.getComponent().getClassName());
		// A written review puts the book under cate_id 2 in MyCateRelation exactly once.
		assertEquals("1", Drive.value(2, "select count(*) from MyCateRelation where cate_id=2 and isbn=?", DREAM));

		// Opened again with from "p", the screen shows the saved text and rating and offers
		// button_del.
		comment again = reviewScreen(DREAM, "p");
		assertEquals("好看", ((EditText) again.findViewById(R.id.edittext1)).getText().toString());
		assertEquals(4f, ((RatingBar) again.findViewById(R.id.ratingBar1)).getRating(), 0);
		assertEquals(View.VISIBLE, again.findViewById(R.id.button_del).getVisibility());
		Drive.type(again, R.id.edittext1, "重讀更好看");
		Drive.click(again, R.id.button_add);
		Intent mine = Drive.next(again);
		assertEquals(personal.class.getName(), mine.getComponent().getClassName());
		assertEquals("2", mine.getStringExtra("tab"));
		// A fresh screen shows the changed text, so the change replaced the earlier review.
		assertEquals("重讀更好看", ((EditText) reviewScreen(DREAM, null).findViewById(R.id.edittext1)).getText().toString());

		// a refusal from the server is shown from its msg
		comment refused = write("9780000000002", 3, "不在書目中的書");
		assertEquals("書評需有 1 到 5 顆星與內容", ShadowToast.getTextOfLatestToast());
		// After the refusal the screen stays open.
		assertTrue(!refused.isFinishing());
	}

	@Test
	public void leavingWithTextKeepsADraft() {
		Drive.signIn(null, 0);
		org.robolectric.android.controller.ActivityController<comment> controller = Robolectric.buildActivity(comment.class,
				new Intent(RuntimeEnvironment.getApplication(), comment.class).putExtra("isbn", DREAM).putExtra("book_name", "紅樓夢")
						.putExtra("book_image", "")).setup();
		Drive.type(controller.get(), R.id.edittext1, "還沒寫完");
		// Pausing the screen with unsent text stores that text in book_review under status 'T'.
		controller.pause();
		assertEquals("還沒寫完", Drive.value(1, "select content from book_review where isbn=? and status='T'", DREAM));
	}

	@Test
	public void deleteMyReview() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		write(DREAM, 5, "經典");
		comment screen = reviewScreen(DREAM, null);
		Drive.click(screen, R.id.button_del);
		assertEquals(screen.getString(R.string.book_comment_delsucc), ShadowToast.getTextOfLatestToast());
		assertEquals(talmeza.book2.book.class.getName(), Drive.next(screen).getComponent().getClassName());
		// The newest ModifyLog row by log_id records the delete with act "D".
		assertEquals("D", Drive.value(2, "select act from ModifyLog order by log_id desc"));
		// After the delete, a new screen hides button_del again.
		assertEquals(View.GONE, reviewScreen(DREAM, null).findViewById(R.id.button_del).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes: the rows lay out as on a phone
	public void aBooksReviewsInThreeTabsOpeningOnHot() {
		book_comment none = Robolectric.buildActivity(book_comment.class,
				new Intent(RuntimeEnvironment.getApplication(), book_comment.class).putExtra("isbn", "9789861007403")).setup().get();
		Drive.settle();
		// A book with no reviews builds no tabs at all.
		assertEquals(0, ((TabHost) none.findViewById(android.R.id.tabhost)).getTabWidget().getChildCount());

		// Two accounts review LAMENT with 4 and 2 stars, so the hot tab holds two rows.
		Drive.register(Drive.uniqueEmail(), "secret1");
		write(LAMENT, 4, "奇想天外");
		Drive.register(Drive.uniqueEmail(), "secret1");
		write(LAMENT, 2, "不太懂");
		book_comment screen = Robolectric.buildActivity(book_comment.class,
				new Intent(RuntimeEnvironment.getApplication(), book_comment.class).putExtra("isbn", LAMENT)).setup().get();
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		Drive.until(() -> tabs.getTabWidget().getChildCount() == 3);
		// The screen opens on tab 1.
		assertEquals(1, tabs.getCurrentTab());

		book_comment_tab hot = (book_comment_tab) screen.getLocalActivityManager().getCurrentActivity();
		// The list is taken as the first child of ll1, not found by id.
		android.widget.ListView rows = (android.widget.ListView) ((android.view.ViewGroup) hot.findViewById(R.id.ll1)).getChildAt(0);
		assertEquals(2, rows.getAdapter().getCount());
		// a sideways swipe opens a row's side page, whose button shares that review
		View row = rows.getChildAt(0);
		// A swipe from x=200 down to x=40 moves the row 160 pixels to the left.
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 200, 10, 0));
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 40, 10, 0));
		// Sharing waits until fbbtn exists and the "+book" folder exists under external storage.
		Drive.until(() -> hot.findViewById(R.id.fbbtn) != null
				&& new java.io.File(android.os.Environment.getExternalStorageDirectory(), "+book").isDirectory());
		hot.findViewById(R.id.fbbtn).performClick();
		Intent share = Drive.next(hot);
		assertEquals(fbshare.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("reviewtxt").length() > 0);
		tabs.setCurrentTab(2);
		book_comment_tab fans = (book_comment_tab) screen.getLocalActivityManager().getCurrentActivity();
		// The fans tab at index 2 adds nothing to ll1 for this book.
		assertEquals(0, ((android.view.ViewGroup) fans.findViewById(R.id.ll1)).getChildCount());
		// 熱門書評 stays once picked, also after its poll has run
		Drive.until(book_comment::isReshown);
		tabs.getTabWidget().getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, tabs.getCurrentTab());

		book page = BookPageTest.open(LAMENT);
		// cont2 on the book page shows the review written second. The last child of rate_list
		// opens book_comment.
		assertEquals("不太懂", ((TextView) page.findViewById(R.id.cont2)).getText().toString());
		android.view.ViewGroup rateList = (android.view.ViewGroup) page.findViewById(R.id.rate_list);
		rateList.getChildAt(rateList.getChildCount() - 1).performClick();
		Intent more = Drive.next(page);
		assertEquals(book_comment.class.getName(), more.getComponent().getClassName());
	}

	@Test
	public void readOneReviewAddItsBookAndShareIt() {
		Drive.signIn(null, 0);
		book_readcomment screen = Robolectric.buildActivity(book_readcomment.class,
				new Intent(RuntimeEnvironment.getApplication(), book_readcomment.class).putExtra("isbn", DREAM)
						.putExtra("book_name", "紅樓夢").putExtra("book_publish", "書架出版社")
						.putExtra("book_image", "http://books.example/covers/" + DREAM + ".png").putExtra("book_author", "曹雪芹")
						.putExtra("book_grade", "92").putExtra("nick", "讀者").putExtra("imgpath", "").putExtra("id", "3")
						.putExtra("reviewtxt", "百讀不厭").putExtra("reviewrate", "4.5").putExtra("reviewtime", "2026-12-01")).setup().get();
		// Text and rating come straight from the reviewtxt and reviewrate extras, so "4.5" gives
		// 4.5 stars.
		assertEquals("百讀不厭", ((TextView) screen.findViewById(R.id.textView2)).getText().toString());
		assertEquals(4.5f, ((RatingBar) screen.findViewById(R.id.ratingBar1)).getRating(), 0);
		// button7 opens booklist.
		Drive.click(screen, R.id.button7);
		Intent add = Drive.next(screen);
		assertEquals(booklist.class.getName(), add.getComponent().getClassName());

		// fbbtn is clicked only after the "+book" folder exists and sb has been laid out with a
		// height above zero.
		Drive.until(() -> new java.io.File(android.os.Environment.getExternalStorageDirectory(), "+book").isDirectory()
				&& screen.findViewById(R.id.sb).getHeight() > 0);
		screen.findViewById(R.id.fbbtn).performClick();
		Intent share = Drive.next(screen);
		assertEquals(fbshare.class.getName(), share.getComponent().getClassName());
		assertEquals("百讀不厭", share.getStringExtra("reviewtxt"));
	}

	@Test
	public void reviewTabsTakeAFailedReplyABookWithNoReviewsAndAnEmptyFanSlot() {
		String review = "{\"nick\":\"讀者\",\"imgpath\":null,\"txt\":\"好看\",\"rate\":\"4\",\"rid\":\"1\","
				+ "\"id\":\"5\",\"date\":\"2026-12-01\",\"grade\":\"80\"}";
		// Each case pairs a tab type with a raw reply. The first is an "err" reply, the second a
		// "suc" reply with empty maindata, and the third a type-3 reply with one review and two
		// fan slots, one of them null.
		String[][] cases = { { "1", "{\"suc\":\"err\"}" }, { "1", "{\"suc\":\"suc\",\"maindata\":{}}" },
				{ "3", "{\"suc\":\"suc\",\"maindata\":{\"k0\":" + review + "},\"fansdata\":{\"f0\":null,\"f1\":\"0\"}}" } };
		// Expected rows per case. -1 means ll1 stays empty. 0 and 1 count the children of ll1's
		// first child, so the empty-maindata reply still adds that child with no rows in it.
		int[] rows = { -1, 0, 1 };
		for (int i = 0; i < cases.length; i++) {
			book_comment_tab tab = Robolectric.buildActivity(book_comment_tab.class, new Intent()
					.putExtra("type", cases[i][0]).putExtra("alldata", cases[i][1]).putExtra("isbn", FindBooksTest.DREAM)).setup().get();
			Drive.settle();
			android.view.ViewGroup list = (android.view.ViewGroup) tab.findViewById(R.id.ll1);
			// n is copied into an effectively final local so the lambda can read it, which the
			// loop variable i cannot be.
			int n = rows[i];
			Drive.until(() -> n < 0 ? list.getChildCount() == 0
					: ((android.view.ViewGroup) list.getChildAt(0)).getChildCount() == n);
		}
	}
}
