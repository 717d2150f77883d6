package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.facebook.Session;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up, sign in and out against the stand-in server. */
@RunWith(BookRunner.class)
public class SignInTest {

	@After
	public void settle() {
		Drive.settle();
	}

	@After
	public void noFacebookAccount() {
		System.clearProperty("facebook.id");
		System.clearProperty("facebook.name");
		System.clearProperty("facebook.email");
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static login loginScreen() {
		return Robolectric.buildActivity(login.class, new Intent().putExtra("type", "login")).setup().get();
	}

	@Test
	public void registerWithEmailStoresProfileAndLeadsToTen() {
		String email = Drive.uniqueEmail();
		login screen = Drive.register(email, "secret1");
		Intent back = Drive.next(screen);
		assertEquals(first.class.getName(), back.getComponent().getClassName());
		assertEquals("Y", Drive.value(1, "select status from profile where email=?", email));
		assertTrue(Integer.parseInt(Drive.value(1, "select uid from profile where email=?", email)) > 0);
		// the new account's empty download gave a fresh MyBook.db with the three starting lists
		assertEquals("3", Drive.value(2, "select count(*) from MyCate"));
		first start = Drive.open(back);
		Drive.until(() -> shadowOf(start).peekNextStartedActivity() != null);
		assertEquals(ten.class.getName(), Drive.next(start).getComponent().getClassName());
	}

	@Test
	public void registerChecksEmailPasswordAndTakenAccounts() {
		login screen = Robolectric.buildActivity(login.class, new Intent().putExtra("type", "reg")).setup().get();
		Drive.type(screen, R.id.email, "not-an-email");
		Drive.type(screen, R.id.passwd, "secret1");
		Drive.click(screen, R.id.regbtn);
		assertEquals(screen.getString(R.string.emailerr), dialogText());

		Drive.type(screen, R.id.email, Drive.uniqueEmail());
		Drive.type(screen, R.id.passwd, "abc12");
		Drive.click(screen, R.id.regbtn);
		assertEquals(screen.getString(R.string.passwderr), dialogText());

		String email = Drive.uniqueEmail();
		Drive.register(email, "secret1");
		login again = Robolectric.buildActivity(login.class, new Intent().putExtra("type", "reg")).setup().get();
		Drive.type(again, R.id.email, email);
		Drive.type(again, R.id.passwd, "secret1");
		Drive.click(again, R.id.regbtn);
		Drive.until(() -> dialogText() != null && dialogText().startsWith("err"));
		assertEquals(1, Integer.parseInt(Drive.value(1, "select count(*) from profile where email=?", email)));
	}

	@Test
	public void signOutFromTenBacksUpListsAndLoginRestoresThem() {
		String email = Drive.uniqueEmail();
		first start = Drive.open(Drive.next(Drive.register(email, "secret1")));
		Drive.until(() -> shadowOf(start).peekNextStartedActivity() != null);
		ten tenScreen = Drive.open(Drive.next(start));
		DBHelper lists = new DBHelper(RuntimeEnvironment.getApplication(), 2, 2);
		ContentValues cate = new ContentValues();
		cate.put("cate_name", "旅行");
		cate.put("cate_status", "L");
		cate.put("cate_secret", "N");
		lists.getWritableDatabase().insert("MyCate", null, cate);
		// ten books of the catalog in list 1: the server then has a test result for the account
		String[] isbns = { "9789861000008", "9789861000374", "9789861000749", "9789861001111", "9789861001487",
				"9789861001852", "9789861002224", "9789861002590", "9789861002965", "9789861003337" };
		for (String isbn : isbns) {
			ContentValues relation = new ContentValues();
			relation.put("cate_id", 1);
			relation.put("isbn", isbn);
			lists.getWritableDatabase().insert("MyCateRelation", null, relation);
		}
		lists.close();

		Drive.click(tenScreen, R.id.logout);
		assertEquals(first.class.getName(), Drive.next(tenScreen).getComponent().getClassName());
		assertEquals("N", Drive.value(1, "select status from profile where email=?", email));
		assertEquals(tenScreen.getString(R.string.logoutsucc), ShadowToast.getTextOfLatestToast());

		login wrong = loginScreen();
		assertEquals(email, ((EditText) wrong.findViewById(R.id.email)).getText().toString());
		Drive.type(wrong, R.id.passwd, "secret2");
		Drive.click(wrong, R.id.loginbtn);
		Drive.until(() -> dialogText() != null && dialogText().startsWith("err"));

		// a download that fails is no sign-in: the screen stays and says so
		login failing = loginScreen();
		new Downloaddb(failing, failing.getDatabasePath("MyBook.db").getPath(), new java.util.ArrayList<>(), email, false)
				.execute("https://www.shelfapp.example/app/missing.php");
		Drive.settle();
		assertNull(shadowOf(failing).getNextStartedActivity());
		assertEquals(failing.getString(R.string.errmsg4), ShadowToast.getTextOfLatestToast());

		login right = loginScreen();
		Drive.type(right, R.id.passwd, "secret1");
		Drive.click(right, R.id.loginbtn);
		Drive.until(right::isFinishing);
		assertEquals("旅行", Drive.value(2, "select cate_name from MyCate where cate_id=4"));
		assertEquals("1234", Drive.value(1, "select testres from profile where status='Y'"));
		first home = Drive.open(Drive.next(right));
		Drive.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), Drive.next(home).getComponent().getClassName());
	}

	@Test
	public void signInWithFacebookCreatesAccountThenReusesIt() throws Exception {
		login refused = loginScreen();
		Drive.click(refused, R.id.fbbtn);
		Drive.until(() -> Session.getActiveSession() != null && !Session.getActiveSession().isOpened());
		assertNull(Drive.value(1, "select uid from profile"));

		System.setProperty("facebook.id", "100042");
		System.setProperty("facebook.name", "臉書讀者");
		System.setProperty("facebook.email", "fb42@example.com");
		login screen = loginScreen();
		Drive.click(screen, R.id.fbbtn);
		Drive.until(screen::isFinishing);
		String uid = Drive.value(1, "select uid from profile where fbuid='100042'");
		String checkcode = Drive.value(1, "select checkcode from profile where fbuid='100042'");
		assertEquals("臉書讀者", Drive.value(1, "select nick from profile where fbuid='100042'"));
		assertEquals("3", Drive.value(2, "select count(*) from MyCate"));
		String picture = Drive.value(1, "select imgpath from profile where fbuid='100042'");
		try (InputStream in = new URL(picture).openStream()) {
			assertTrue(BitmapFactory.decodeStream(in).getWidth() > 0);
		}

		// again on this device: the stored row is reused with the same account
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), 1, 1).getWritableDatabase();
		ContentValues out = new ContentValues();
		out.put("status", "N");
		db.update("profile", out, null, null);
		db.close();
		Session.getActiveSession().closeAndClearTokenInformation();
		login again = loginScreen();
		Drive.click(again, R.id.fbbtn);
		Drive.until(again::isFinishing);
		assertEquals(uid, Drive.value(1, "select uid from profile where status='Y'"));
		assertEquals(checkcode, Drive.value(1, "select checkcode from profile where status='Y'"));
	}

	@Test
	public void forgotPasswordResetsARegisteredAccount() {
		String email = Drive.uniqueEmail();
		Drive.register(email, "secret1");
		login screen = loginScreen();
		Drive.click(screen, R.id.logintext);
		forgetpass forget = Drive.open(Drive.next(screen));

		Drive.type(forget, R.id.email, "nobody" + email);
		Drive.click(forget, R.id.sendbtn);
		Drive.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("err"));

		Drive.type(forget, R.id.email, email);
		Drive.click(forget, R.id.sendbtn);
		Drive.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(forget.getString(R.string.forgetpassresult), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Drive.until(() -> shadowOf(forget).peekNextStartedActivity() != null);
		Intent next = Drive.next(forget);
		assertEquals(login.class.getName(), next.getComponent().getClassName());

		// the old password no longer opens the account
		login old = Drive.open(next);
		Drive.type(old, R.id.email, email);
		Drive.type(old, R.id.passwd, "secret1");
		Drive.click(old, R.id.loginbtn);
		Drive.until(() -> dialogText() != null && dialogText().startsWith("err"));
	}

	@Test
	public void signOutFromSettingsLeadsThroughHomeToFirst() {
		String email = Drive.uniqueEmail();
		Drive.register(email, "secret1");
		setting settings = Robolectric.buildActivity(setting.class).setup().get();
		Drive.click(settings, R.id.button1);
		Intent home = Drive.next(settings);
		assertEquals(Main.class.getName(), home.getComponent().getClassName());
		assertEquals("N", Drive.value(1, "select status from profile where email=?", email));
		Main main = Drive.open(home);
		assertEquals(first.class.getName(), Drive.next(main).getComponent().getClassName());
	}
}
