/*
 * Drives the book activity under Robolectric and waits with Drive.until for its background loads
 * before each check. It covers four cases: a book with a reader, shops and related titles; a bare
 * book with nothing attached; the offline path that reads the stored new-book list; and sharing,
 * which writes a card image that must reach target/stub-server/shares.
 */
package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The book page, online and offline, and sharing a book to Facebook. */
@RunWith(BookRunner.class)
public class BookPageTest {
	static final String POEMS = "9789861007779"; // 陶淵明集: no shops in the stand-in catalog
	static final String TALES = "9789861004815"; // 世說新語: a long intro, listed by no other test

	@After
	public void settle() {
		// facebook.id is cleared after each test so the next test does not inherit the sharing
		// identity.
		Drive.settle();
		System.clearProperty("facebook.id");
	}

	static book open(String isbn) {
		book page = Robolectric.buildActivity(book.class,
				new Intent(RuntimeEnvironment.getApplication(), book.class).putExtra("isbn", isbn)).setup().get();
		// The title view fills only once the book's data has loaded, so an empty title means the
		// page is still loading.
		Drive.until(() -> ((TextView) page.findViewById(R.id.btextView1)).getText().length() > 0);
		return page;
	}

	private static String text(book page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static View bar(book page, int id) {
		return page.getActionBar().getCustomView().findViewById(id);
	}

	@Test
	public void bookWithShopsAndAReaderShowsThemAll() {
		// A registered user who lists TALES and uploads the lists becomes the book's one reader;
		// uid is kept for the later check on the personal screen.
		Drive.register(Drive.uniqueEmail(), "secret1");
		Drive.addToList(3, TALES);
		Drive.uploadLists();
		String uid = Drive.value(1, "select uid from profile where status='Y'");

		book page = open(TALES);
		assertEquals("世說新語", text(page, R.id.btextView1));
		assertTrue(text(page, R.id.book_subtitle1_cont).endsWith(" ..."));
		// 104 is 100 characters of the long intro plus the four of " ...".
		assertEquals(104, text(page, R.id.book_subtitle1_cont).length());
		Drive.click(page, R.id.book_subtitle1_more);
		assertEquals(View.VISIBLE, page.findViewById(R.id.book_full_info).getVisibility());

		LinearLayout shops = (LinearLayout) page.findViewById(R.id.shoplist);
		shops.getChildAt(0).performClick();
		Intent shop = Drive.next(page);
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop1.example/book/" + TALES, shop.getDataString());

		Drive.click(page, R.id.friendimg1);
		Intent reader = Drive.next(page);
		assertEquals(personal.class.getName(), reader.getComponent().getClassName());
		assertEquals(uid, reader.getStringExtra("uid"));
		// Only one reader exists, so the second avatar stays hidden.
		assertEquals(View.GONE, page.findViewById(R.id.friendimg2).getVisibility());
		LinearLayout friends = (LinearLayout) page.findViewById(R.id.friend_list);
		// The last child of the reader row is the link to the full reader list.
		friends.getChildAt(friends.getChildCount() - 1).performClick();
		assertEquals(book_friendlist.class.getName(), Drive.next(page).getComponent().getClassName());
		assertEquals(View.GONE, page.findViewById(R.id.rate_list).getVisibility());

		// related books of the same new-book category, each opening its own page
		LinearLayout related = (LinearLayout) page.findViewById(R.id.booklist);
		// Related books load after the main data, hence the wait for all six.
		Drive.until(() -> related.getChildCount() == 6);
		((android.view.ViewGroup) related.getChildAt(0)).getChildAt(0).performClick();
		Intent other = Drive.next(page);
		assertEquals(talmeza.book2.book.class.getName(), other.getComponent().getClassName());
		assertEquals(FindBooksTest.JOURNEY, other.getStringExtra("isbn"));

		// the book is in one of my lists: manage, not add
		assertEquals(View.GONE, page.findViewById(R.id.button6).getVisibility());
		// topbtn4 is visible here and leads to managing the book.
		bar(page, R.id.topbtn4).performClick();
		assertEquals(book_manage.class.getName(), Drive.next(page).getComponent().getClassName());

		ScrollViewExt scroll = (ScrollViewExt) page.findViewById(R.id.scrollv);
		// Each scrollTo fires the view's onScrollChanged, so the sub-bar is checked straight
		// after: hidden at the top, shown once the page is 150 dp down.
		scroll.scrollTo(0, 0);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.topsubbar).getVisibility());
		scroll.scrollTo(0, function.dpToPx(page, 150));
		assertEquals(function.dpToPx(page, 150), scroll.getScrollY());
		assertEquals(View.VISIBLE, page.findViewById(R.id.topsubbar).getVisibility());
	}

	@Test
	public void bookWithoutShopsReadersOrReviews() {
		Drive.signIn(null, 0);
		book page = open(POEMS);
		// POEMS has no shops, readers or reviews, so all three sections are gone, and because it
		// is in no list, the manage button is invisible.
		assertEquals(View.GONE, page.findViewById(R.id.shoplist).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.friend_list).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.rate_list).getVisibility());
		assertEquals(View.INVISIBLE, bar(page, R.id.topbtn4).getVisibility());
		// a long name is cut at 14 characters
		assertEquals("古文觀止：歷代散文名篇全注全", text(open("9789861007403"), R.id.btextView1));

		Drive.click(page, R.id.button6);
		Intent add = Drive.next(page);
		assertEquals(booklist.class.getName(), add.getComponent().getClassName());
		assertEquals(POEMS, add.getStringExtra("isbn"));
	}

	@Test
	public void offlineThePageComesFromTheStoredList() {
		Drive.signIn(null, 0);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes checkInternet.isOnline return false, which sends the page to
		// the stored rows.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Seeds the book that the offline page then shows by its title.
		HomeBookTest.newbook("9780000000019", "離線的書", "0101", 0);
		book page = open("9780000000019");
		assertEquals("離線的書", text(page, R.id.btextView1));

		// DREAM is not stored, so when offline the page finishes itself and opens the error
		// screen.
		book missing = Robolectric.buildActivity(book.class,
				new Intent(RuntimeEnvironment.getApplication(), book.class).putExtra("isbn", FindBooksTest.DREAM)).setup().get();
		Drive.until(missing::isFinishing);
		assertEquals(error.class.getName(), Drive.next(missing).getComponent().getClassName());
	}

	@Test
	public void shareABookToFacebook() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		book page = open(FindBooksTest.DREAM);
		Drive.until(() -> new File(Environment.getExternalStorageDirectory(), "+book").isDirectory());
		// the card's stars and grade ring lie inside it, left of the cover
		ViewGroup shareCard = (ViewGroup) ((ViewGroup) page.findViewById(R.id.sb)).getChildAt(0);
		View cover = shareCard.findViewById(R.id.imageView3), stars = shareCard.findViewById(R.id.ratingBar1);
		View rrr = shareCard.findViewById(R.id.rrr), ring = ((ViewGroup) rrr).getChildAt(0);
		assertTrue(stars.getWidth() > 0 && stars.getLeft() >= 0 && stars.getRight() <= cover.getLeft());
		// Integer division: 2 × (22 + 7) = 58 dp across.
		int across = function.dpToPx(page, 2 * (45 / 2 + 15 / 2)); // the ring of DrawView(…, 45, 60, 15, …)
		// The ring sits inside rrr, so its position on the card adds both offsets.
		int ringLeft = rrr.getLeft() + ring.getLeft(), ringTop = rrr.getTop() + ring.getTop();
		assertTrue(ringLeft >= 0 && ringLeft + across <= cover.getLeft() && ringTop >= 0 && ringTop + across <= shareCard.getHeight());
		bar(page, R.id.topbtn3).performClick();
		File card = new File(Environment.getExternalStorageDirectory(), "+book/head.jpg");
		assertTrue(card.length() > 0);
		Intent share = Drive.next(page);
		assertEquals(fbshare.class.getName(), share.getComponent().getClassName());

		File wall = new File("target/stub-server/shares");
		// Counting the existing files first means uploads from earlier tests do not matter.
		int before = wall.exists() ? wall.list().length : 0;
		System.setProperty("facebook.id", "100077");
		System.setProperty("facebook.name", "分享者");
		Drive.open(share);
		// Each share adds two files to the folder.
		Drive.until(() -> wall.exists() && wall.list().length == before + 2);
		// The image is named by share number and uid: with before at 0 it is 1-<uid>.jpg, and it
		// must match the card's length in bytes.
		assertTrue(new File(wall, (before / 2 + 1) + "-" + Drive.value(1, "select uid from profile where status='Y'") + ".jpg").length() == card.length());
	}
}
