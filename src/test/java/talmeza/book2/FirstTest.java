/*
 * Robolectric tests for the launch screen first. With no profile it shows a six-page intro that
 * turns on a timer, with register and login buttons. With an active profile it forwards to ten or
 * Main. Which one depends on two facts that Drive.signIn seeds: whether list 1 holds ten books,
 * and whether testres is set. Only both together lead to Main.
 */
package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The launch job: first's intro for a new device, or ten or Main for a signed-in user. */
@RunWith(BookRunner.class)
public class FirstTest {

	/**
	 * Advances the paused main looper 2100 ms so that first's posted work, including the forward,
	 * has run before the started intent is read.
	 */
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
		// After 10100 ms the intro has moved to page 1 and radio1 is checked to match. Nothing is
		// started while there is no profile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radio1)).isChecked());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.findViewById(R.id.regbtn).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(login.class.getName(), next.getComponent().getClassName());
		// The register button opens login with type reg.
		assertEquals("reg", next.getStringExtra("type"));

		// a screen left while its intro turns stops turning it
		org.robolectric.android.controller.ActivityController<first> left = Robolectric.buildActivity(first.class).setup();
		ViewPager leftPager = (ViewPager) left.get().findViewById(R.id.viewpagerLayout);
		// Destroyed before the timer runs, this pager is still on page 0 after the same 10100 ms.
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
		assertEquals(0, leftPager.getCurrentItem());
	}

	@Test
	public void signedInUserWithFewBooksGoesToTen() {
		// testres is set but only 3 books are in list 1, so the user still goes to ten.
		Drive.signIn("2143", 3);
		assertEquals(ten.class.getName(), launchAndWait().getComponent().getClassName());
	}

	@Test
	public void signedInUserWithTenBooksAndResultGoesToMain() {
		Drive.signIn("2143", 10);
		assertEquals(Main.class.getName(), launchAndWait().getComponent().getClassName());
	}

	@Test
	public void tenBooksWithoutResultStillGoToTen() {
		// Ten books but a null testres also go to ten, so Main needs both.
		Drive.signIn(null, 10);
		assertEquals(ten.class.getName(), launchAndWait().getComponent().getClassName());
	}
}
