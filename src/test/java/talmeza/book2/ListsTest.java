/*
 * Robolectric tests for the book-list screens over MyBook.db. booklist picks a list for a book,
 * booklist_edit makes, renames or deletes lists, and booklist_books shows a list's books to its
 * owner or to another reader. book_manage toggles one book's lists. Each test seeds lists and
 * books through Drive, drives a screen, and checks rows of MyCate, MyCateRelation, MyBookList and
 * ModifyLog by SQL, along with the toast or started intent. Lists 1 to 3 exist from the start
 * (MyCate counts 3 before any list is made), and new lists take the id that insert returns.
 */
package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My book lists: add a book to a list, make and edit lists, a list's books, manage a book. */
@RunWith(BookRunner.class)
public class ListsTest {
	static final String DREAM = FindBooksTest.DREAM, JOURNEY = FindBooksTest.JOURNEY;

	@After
	public void settle() {
		Drive.settle();
	}

	/**
	 * extras alternate key and value, all strings, so ("cate_id","3") puts cate_id=3. An odd count
	 * runs past the array's end.
	 */
	private static <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Reads one value from MyBook.db, used for counts and single fields alike.
	 */
	private static String count(String sql, String... args) {
		return Drive.value(2, sql, args);
	}

	/**
	 * Waits until the grid has laid out the given number of buttons, then returns it.
	 */
	private static GridView grid(booklist screen, int buttons) {
		GridView grid = (GridView) screen.findViewById(R.id.gridView1);
		Drive.until(() -> grid.getChildCount() == buttons);
		return grid;
	}

	@Test
	public void addingToAListStoresUploadsAndReturnsToTheBook() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		// booklist shows one button per list plus the new-list button, so the three fixed lists
		// plus this secret one make five.
		Drive.newList("秘密", "Y");
		booklist screen = start(booklist.class, "isbn", JOURNEY);
		GridView grid = grid(screen, 5);
		// getCompoundDrawables()[3] is the bottom drawable, and only the secret list's button has
		// one.
		assertNotNull(((Button) grid.getChildAt(3)).getCompoundDrawables()[3]);
		assertNull(((Button) grid.getChildAt(2)).getCompoundDrawables()[3]);
		assertEquals(screen.getString(R.string.booklist_btnf), ((Button) grid.getChildAt(4)).getText().toString());

		grid.getChildAt(2).performClick();
		Drive.settle();
		Intent back = Drive.next(screen);
		assertEquals(talmeza.book2.book.class.getName(), back.getComponent().getClassName());
		assertEquals(JOURNEY, back.getStringExtra("isbn"));
		assertEquals(screen.getString(R.string.addbooklistsucc), ShadowToast.getTextOfLatestToast());
		assertEquals("1", count("select count(*) from MyCateRelation where cate_id=3 and isbn=?", JOURNEY));
		assertEquals("西遊記", count("select book_name from MyBookList where isbn=?", JOURNEY));
		assertEquals("I", count("select act from ModifyLog where table_name='MyCateRelation'"));

		booklist again = start(booklist.class, "isbn", JOURNEY);
		// Choosing the same list again gives the hasaddbooklist toast and no second relation.
		grid(again, 5).getChildAt(2).performClick();
		assertEquals(again.getString(R.string.hasaddbooklist), ShadowToast.getTextOfLatestToast());
		assertEquals("1", count("select count(*) from MyCateRelation where isbn=?", JOURNEY));

		// a book the server does not know is not added
		booklist unknown = start(booklist.class, "isbn", "9780000000000");
		grid(unknown, 5).getChildAt(2).performClick();
		Drive.settle();
		assertEquals(unknown.getString(R.string.errmsg4), ShadowToast.getTextOfLatestToast());
		// No relation is written, and the screen doesn't return to the book.
		assertEquals("0", count("select count(*) from MyCateRelation where isbn=?", "9780000000000"));
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void makingANewListNeedsAName() {
		Drive.signIn(null, 0);
		booklist screen = start(booklist.class, "isbn", JOURNEY);
		// With only the three fixed lists, button 3 is the new-list button; it opens booklist_edit
		// for a result.
		grid(screen, 4).getChildAt(3).performClick();
		Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
		booklist_edit edit = Drive.open(ask);
		// An empty name is refused with a toast, and MyCate still holds 3 rows.
		Drive.click(edit, R.id.button_add);
		assertEquals(edit.getString(R.string.booklisterr), ShadowToast.getTextOfLatestToast());
		assertEquals("3", count("select count(*) from MyCate"));

		Drive.type(edit, R.id.edittext1, "旅行");
		((Switch) edit.findViewById(R.id.switch1)).setChecked(true);
		Drive.click(edit, R.id.button_add);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Y", count("select cate_secret from MyCate where cate_name='旅行'"));

		// Feeding the result back makes booklist start itself again, and the new screen shows the
		// list at index 3.
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		booklist shown = Drive.open(Drive.next(screen));
		assertEquals("旅行", ((Button) grid(shown, 5).getChildAt(3)).getText().toString());
	}

	@Test
	public void editingAListRenamesOrDeletesButNotTheFirstThree() {
		Drive.signIn(null, 0);
		// newList returns the id as text, and addBook needs it as an int.
		String travel = Drive.newList("旅行", "N");
		Drive.addBook(Integer.parseInt(travel), DREAM, "紅樓夢");
		booklist_edit edit = start(booklist_edit.class, "cate_id", travel);
		assertEquals("旅行", ((EditText) edit.findViewById(R.id.edittext1)).getText().toString());
		Drive.type(edit, R.id.edittext1, "遊記");
		((Switch) edit.findViewById(R.id.switch1)).setChecked(true);
		Drive.click(edit, R.id.button_add);
		// Saving an existing list goes to personal and logs a U for MyCate.
		assertEquals(personal.class.getName(), Drive.next(edit).getComponent().getClassName());
		assertEquals("遊記", count("select cate_name from MyCate where cate_id=?", travel));
		assertEquals("Y", count("select cate_secret from MyCate where cate_id=?", travel));
		assertEquals("U", count("select act from ModifyLog where table_name='MyCate' order by log_id desc"));

		booklist_edit remove = start(booklist_edit.class, "cate_id", travel);
		// Deleting removes the list row and all its relations.
		Drive.click(remove, R.id.button_del);
		assertEquals(personal.class.getName(), Drive.next(remove).getComponent().getClassName());
		assertEquals("0", count("select count(*) from MyCate where cate_id=?", travel));
		assertEquals("0", count("select count(*) from MyCateRelation where cate_id=?", travel));

		// List 1 hides both the save and delete buttons.
		booklist_edit first = start(booklist_edit.class, "cate_id", "1");
		assertEquals(View.GONE, first.findViewById(R.id.button_add).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.button_del).getVisibility());
	}

	/**
	 * Waits until the adapter count and the laid-out child count both equal n, so the rows exist
	 * and can be clicked.
	 */
	private static ListView rows(booklist_books screen, int n) {
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		Drive.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == n && list.getChildCount() == n);
		return list;
	}

	@Test
	public void aListsBooksOpenEditDeleteOrShare() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		String uid = Drive.value(1, "select uid from profile where status='Y'");
		Drive.addBook(3, JOURNEY, "西遊記");
		Drive.addBook(3, DREAM, "紅樓夢");
		String secret = Drive.newList("秘密", "Y");
		Drive.addBook(Integer.parseInt(secret), "9789861002224", "史記");
		// The upload runs before any screen opens, so the lists, the secret one included, have
		// been sent when another reader looks later.
		Drive.uploadLists();

		booklist_books screen = start(booklist_books.class, "cate_id", "3", "uid", uid);
		// Row 0 is JOURNEY, as the book intent checked below shows.
		ViewGroup row = (ViewGroup) rows(screen, 2).getChildAt(0);
		ViewGroup pager = (ViewGroup) row.findViewById(R.id.viewpagerLayout);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// the first page is the one without the edit and delete buttons: its link opens the book
			if (pager.getChildAt(i).findViewById(R.id.imageView3) == null) {
				((ViewGroup) pager.getChildAt(i)).getChildAt(0).performClick();
			}
		}
		Intent book = Drive.next(screen);
		assertEquals(talmeza.book2.book.class.getName(), book.getComponent().getClassName());
		assertEquals(JOURNEY, book.getStringExtra("isbn"));
		// imageView3 opens book_manage for the row's book.
		row.findViewById(R.id.imageView3).performClick();
		assertEquals(book_manage.class.getName(), Drive.next(screen).getComponent().getClassName());

		// imageView2 deletes the book's relation from list 3, shows a toast and restarts the
		// screen, which then has one row.
		row.findViewById(R.id.imageView2).performClick();
		assertEquals("0", count("select count(*) from MyCateRelation where isbn=?", JOURNEY));
		assertEquals(screen.getString(R.string.book_manage_del_succ), ShadowToast.getTextOfLatestToast());
		booklist_books reloaded = Drive.open(Drive.next(screen));
		rows(reloaded, 1);

		// another reader sees my list with a share page, and not my secret list
		Drive.register(Drive.uniqueEmail(), "secret1");
		// my=N opens the list as another reader would; the newly registered account is now the
		// active one.
		booklist_books other = start(booklist_books.class, "cate_id", "3", "uid", uid, "my", "N");
		ViewGroup shared = (ViewGroup) rows(other, 1).getChildAt(0);
		// the row's card is made again each time the list lays out its rows; a later layout pass
		// sizes it, and the row shares the card made last
		ViewGroup cards = (ViewGroup) other.findViewById(R.id.sb);
		Drive.until(() -> {
			View last = cards.getChildAt(cards.getChildCount() - 1);
			if (last.getWidth() > 0 && last.getHeight() > 0
					&& new java.io.File(android.os.Environment.getExternalStorageDirectory(), "+book").isDirectory()) {
				return true;
			}
			cards.requestLayout();
			return false;
		});
		shared.findViewById(R.id.shareimg).performClick();
		assertEquals(fbshare.class.getName(), Drive.next(other).getComponent().getClassName());
		// A secret list shown to another reader gets no adapter at all.
		booklist_books hidden = start(booklist_books.class, "cate_id", secret, "uid", uid, "my", "N");
		Drive.settle();
		assertNull(((ListView) hidden.findViewById(R.id.listView1)).getAdapter());
	}

	@Test
	public void managingOneBookTogglesItsListsAndRemovesItEverywhere() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		Drive.addBook(1, DREAM, "紅樓夢");
		Drive.addToList(3, DREAM);
		java.io.File cover = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "+book/" + DREAM + ".jpg");
		// Deleting the cover first means the exists check below proves this screen wrote it.
		cover.delete();
		book_manage screen = start(book_manage.class, "isbn", DREAM, "book_image", "http://books.example/covers/" + DREAM + ".png",
				"book_name", "紅樓夢", "book_author", "曹雪芹", "book_publish", "書架出版社");
		ListView lists = (ListView) screen.findViewById(R.id.listView1);
		// One row for each of the three fixed lists.
		Drive.until(() -> lists.getChildCount() == 3);
		// the cover is kept under the book's isbn
		Drive.until(cover::exists);
		// The book starts in list 1 (row 0 checked) and not in list 2 (row 1).
		assertTrue(((CheckBox) lists.getChildAt(0).findViewById(R.id.checkBox1)).isChecked());
		assertTrue(!((CheckBox) lists.getChildAt(1).findViewById(R.id.checkBox1)).isChecked());
		// Clicking a row toggles that list: row 1 adds the book to cate 2, and row 0 then removes
		// it from cate 1.
		lists.getChildAt(1).performClick();
		assertEquals("1", count("select count(*) from MyCateRelation where cate_id=2 and isbn=?", DREAM));
		lists.getChildAt(0).performClick();
		assertEquals("0", count("select count(*) from MyCateRelation where cate_id=1 and isbn=?", DREAM));

		Drive.click(screen, R.id.update_comment);
		assertEquals(comment.class.getName(), Drive.next(screen).getComponent().getClassName());
		// The delete button removes the book from every list, logs a D and opens comment for the
		// isbn.
		Drive.click(screen, R.id.booklist_relation_del);
		assertEquals("0", count("select count(*) from MyCateRelation where isbn=?", DREAM));
		assertEquals("D", count("select act from ModifyLog order by log_id desc"));
		Intent review = Drive.next(screen);
		assertEquals(comment.class.getName(), review.getComponent().getClassName());
		assertEquals(DREAM, review.getStringExtra("isbn"));
	}
}
