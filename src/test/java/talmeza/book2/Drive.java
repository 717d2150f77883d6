/*
 * Shared helpers for the app's Robolectric tests. They start screens from the intents the app
 * fires, type into and click views, and pump the paused main looper while background work talks to
 * the server. They also read and seed the app's two SQLite databases through DBHelper, chosen by
 * number (1 holds the profile table, 2 the book lists). Every database helper opens its own
 * DBHelper and closes it before returning, so no connection stays open between steps. click and
 * uploadLists end with settle, so a test can assert on the outcome right after the call. register
 * and follower build on these to make accounts through the app's own screens and the server's
 * endpoints.
 */
package talmeza.book2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app's screens as a user would, against the stand-in server. */
final class Drive {
	/**
	 * Only static helpers live here, and nothing calls the private constructor.
	 */
	private Drive() {
	}

	/** Runs the main thread until the condition holds; background tasks talk to the server meanwhile. */
	static void until(BooleanSupplier condition) {
		// counted in steps: the app's clock stands still under the paused looper
		for (int step = 0; step < 1000; step++) {
			// Each step lets 20 ms of looper time pass, which runs any message or delayed runnable
			// due in that window before the condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Background threads aren't driven by the looper, so a real sleep gives them time
				// to move. With 1000 steps of 20 ms, the wait gives up after about 20 s of
				// sleeping.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Reached only when the condition stayed false through all 1000 steps.
		fail("timed out");
	}

	/** Waits for the app's background tasks to finish, so that none runs on into the next test. */
	static void settle() {
		// The serial executor runs tasks one at a time in queue order, so this empty task
		// completes only after every task queued on it before it.
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		try {
			// A queue that hasn't drained in 60 s fails the test instead of hanging it.
			marker.get(60, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Finished tasks post their results to the main looper; idling runs those, so their view
		// and database changes are in place when settle returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) {
		try {
			// The class comes from the intent's component name, so only explicit intents work
			// here; one with no component fails on getComponent.
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start, postCreate, resume and visible, so
			// it comes back fully shown.
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen most recently started; the ones started before it are dropped. */
	static Intent next(Activity from) {
		// Each getNextStartedActivity call removes one recorded start. The empty loop polls until
		// null so the older starts are discarded and the next call sees only new ones; null is
		// returned when nothing was started.
		Intent newest = shadowOf(from).getNextStartedActivity();
		while (shadowOf(from).getNextStartedActivity() != null) {
		}
		return newest;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// a click's request runs in the background; its reply is handled on the main thread
		settle();
	}

	/** A single value from one of the app's databases (1: +booklist.db, 2: MyBook.db). */
	static String value(int db, String sql, String... args) {
		// Both constructor arguments get the same number, the same pattern every helper here uses
		// to open a database.
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication(), db, db);
		SQLiteDatabase d = helper.getReadableDatabase();
		Cursor c = d.rawQuery(sql, args);
		// Only column 0 of the first row is read, as text, so a count of nine rows comes back as
		// "9". A query that returns no row yields null.
		String v = c.moveToNext() ? c.getString(0) : null;
		c.close();
		helper.close();
		return v;
	}

	/** Stores an active profile with the given testres and n books in list 1. */
	static void signIn(String testres, int books) {
		// The profile always gets uid 7 and checkcode cc7, and status Y marks it as the active
		// profile that value and account look up. A null testres is stored as SQL NULL.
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
		// ISBNs count up from 9780000000000, so books=3 writes ...000, ...001 and ...002. Only
		// relation rows are written, with no MyBookList details; zero books writes none.
		for (int i = 0; i < books; i++) {
			ContentValues relation = new ContentValues();
			relation.put("cate_id", 1);
			relation.put("isbn", 9780000000000L + i);
			mybook.insert("MyCateRelation", null, relation);
		}
		lists.close();
	}

	/** Puts the book in list n of MyBook.db, as the app's lists do. */
	static void addToList(int n, String isbn) {
		DBHelper lists = new DBHelper(RuntimeEnvironment.getApplication(), 2, 2);
		ContentValues relation = new ContentValues();
		relation.put("cate_id", n);
		relation.put("isbn", isbn);
		// Writes only the relation row; addBook adds the matching MyBookList details.
		lists.getWritableDatabase().insert("MyCateRelation", null, relation);
		lists.close();
	}

	/** Puts the book in list n with its MyBookList row, as the list screen does. */
	static void addBook(int n, String isbn, String name) {
		// addToList opens and closes its own helper before this second one is opened.
		addToList(n, isbn);
		DBHelper lists = new DBHelper(RuntimeEnvironment.getApplication(), 2, 2);
		ContentValues book = new ContentValues();
		book.put("isbn", isbn);
		book.put("book_name", name);
		book.put("book_author", "作者");
		book.put("book_publish", "出版社");
		book.put("book_image", "http://books.example/covers/" + isbn + ".png");
		book.put("book_rate", 4.5);
		book.put("book_reader", 1);
		book.put("book_review", 0);
		book.put("book_grade", 80);
		lists.getWritableDatabase().insert("MyBookList", null, book);
		lists.close();
	}

	/** Adds a list of mine; returns its cate_id. */
	static String newList(String name, String secret) {
		DBHelper lists = new DBHelper(RuntimeEnvironment.getApplication(), 2, 2);
		ContentValues cate = new ContentValues();
		cate.put("cate_name", name);
		cate.put("cate_status", "S");
		cate.put("cate_secret", secret);
		// insert returns the new row id, used as the cate_id. A failed insert returns -1, which
		// would come back as "-1".
		long id = lists.getWritableDatabase().insert("MyCate", null, cate);
		lists.close();
		return String.valueOf(id);
	}

	/** Backs MyBook.db up to the server with the app's uploaddb, for the active profile. */
	static void uploadLists() {
		// All three account values come from the active row with the highest listnum, so after
		// register the newest account is the one backed up. settle then drains the background
		// queue before returning.
		new uploaddb(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getDatabasePath("MyBook.db").getPath(),
				value(1, "select fbuid from profile where status='Y' order by listnum desc"), value(1, "select email from profile where status='Y' order by listnum desc"),
				value(1, "select checkcode from profile where status='Y' order by listnum desc")).execute("http://www.shelfhost.example/app/dbupload.php");
		settle();
	}

	/** A request straight to the stand-in server, for another reader's doings in a test's setup. */
	static String post(String url, String... params) {
		try {
			StringBuilder body = new StringBuilder();
			// params alternate name and value, so ("u","7","m","9") becomes u=7&m=9. Only the
			// values are URL-encoded, and an odd count runs past the array's end.
			for (int i = 0; i < params.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			// With output enabled, HttpURLConnection sends the request as a POST carrying the form
			// body.
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
			// Reading the input stream waits for the reply. An error status throws IOException,
			// which is rethrown as AssertionError.
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the uid and checkcode, in that order, of the newest active profile; follower sends
	 * them as m and cc.
	 */
	static String[] account() {
		return new String[] { value(1, "select uid from profile where status='Y' order by listnum desc"),
				value(1, "select checkcode from profile where status='Y' order by listnum desc") };
	}

	/** A follower who invites me to review n books; returns the follower's uid. */
	static String follower(String me, int invites) {
		// register leaves the new account as the newest active profile, so account now returns the
		// follower's uid and checkcode rather than mine.
		register(uniqueEmail(), "secret1");
		String[] them = account();
		post("http://www.shelfsite.example/app/setfollow.php", "u", me, "m", them[0], "cc", them[1]);
		for (int i = 0; i < invites; i++) {
			// Each invite is a separate request for DREAM; invites of 0 sends none.
			post("http://www.shelfapp.example/app/sendinvite.php", "u", me, "m", them[0], "cc", them[1], "isbn", FindBooksTest.DREAM);
		}
		return them[0];
	}

	/** Signs the follower's profile out on this device, so mine is the active one again. */
	static void backToMe(String fan) {
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication(), 1, 1);
		// Only the follower's row is set to N. My earlier row keeps status Y, so the
		// active-profile queries find it again.
		helper.getWritableDatabase().execSQL("update profile set status='N' where uid=?", new Object[] { fan });
		helper.close();
	}

	static String uniqueEmail() {
		// Eight characters of a random UUID keep each registered address distinct across tests.
		return "r" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	/** Registers a new account through first and login; returns the login screen once it has closed. */
	static login register(String email, String password) {
		// Registration starts from first's register button, which launches login; next picks up
		// that intent.
		first start = Robolectric.buildActivity(first.class).setup().get();
		click(start, R.id.regbtn);
		login screen = open(next(start));
		type(screen, R.id.email, email);
		type(screen, R.id.passwd, password);
		click(screen, R.id.regbtn);
		// The login screen finishes only once the registration reply has been handled, which can
		// take several looper steps.
		until(screen::isFinishing);
		return screen;
	}
}
