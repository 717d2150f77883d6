package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign up, sign in and out against the stand-in server. */
@RunWith(BookRunner.class)
public class SignInTest {

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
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
}
