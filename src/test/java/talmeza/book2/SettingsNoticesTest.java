package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings, notifications and their settings, contact us and the terms. */
@RunWith(BookRunner.class)
public class SettingsNoticesTest {

	@After
	public void settle() {
		Drive.settle();
	}

	private static String unread(String[] me) {
		String reply = Drive.post("https://app-host.example/app/getnoticnt.php", "u", me[0], "cc", me[1]);
		return reply.replaceAll(".*\"nums\":(\\d+).*", "$1");
	}

	@Test
	public void settingsShowMeAndOpenTheirRows() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		String[] me = Drive.account();
		ActivityController<setting> controller = Robolectric.buildActivity(setting.class).setup();
		setting screen = controller.get();
		Drive.settle();
		assertEquals(View.GONE, screen.findViewById(R.id.textView8).getVisibility());
		assertTrue(((TextView) screen.findViewById(R.id.textView2)).getText().toString().startsWith("r"));
		int[] rows = { R.id.service_zone, R.id.notice_setting_zone, R.id.notice_zone, R.id.request_zone };
		Class<?>[] screens = { service.class, notice_setting.class, notice.class, request.class };
		for (int i = 0; i < rows.length; i++) {
			Drive.click(screen, rows[i]);
			assertEquals(screens[i].getName(), Drive.next(screen).getComponent().getClassName());
		}

		// the follower's notice shows as an unread count (the follower's sign-in made another profile active)
		Drive.backToMe(Drive.follower(me[0], 0));
		setting again = Robolectric.buildActivity(setting.class).setup().get();
		Drive.until(() -> ((TextView) again.findViewById(R.id.textView8)).getText().toString().equals("1"));
		assertEquals(View.VISIBLE, again.findViewById(R.id.textView8).getVisibility());
		// the first screen, hidden at 0, shows the count when it comes back
		controller.pause().resume();
		Drive.until(() -> ((TextView) screen.findViewById(R.id.textView8)).getText().toString().equals("1"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textView8).getVisibility());
	}

	@Test
	public void noticesPageBackMarkReadAndOpenTheReader() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		String[] me = Drive.account();
		String fan = Drive.follower(me[0], 11);
		Drive.backToMe(fan);
		assertEquals("12", unread(me));

		notice screen = Robolectric.buildActivity(notice.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		Drive.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 10);
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString().contains("邀請"));
		screen.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		Drive.until(() -> list.getAdapter().getCount() == 12);
		Drive.until(() -> "0".equals(unread(me)));

		list.getChildAt(0).performClick();
		Intent reader = Drive.next(screen);
		assertEquals(personal.class.getName(), reader.getComponent().getClassName());
		assertEquals(fan, reader.getStringExtra("uid"));
	}

	@Test
	public void aSwitchedOffKindLeavesNoNotice() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		String[] me = Drive.account();
		ActivityController<notice_setting> controller = Robolectric.buildActivity(notice_setting.class).setup();
		Switch fans = (Switch) controller.get().findViewById(R.id.switch1);
		Drive.settle();
		assertTrue(fans.isChecked());
		fans.setChecked(false);
		controller.pause();
		Drive.settle();
		assertTrue(Drive.post("http://shelfapp.example/app/setupnotif.php", "u", me[0], "cc", me[1]).contains("\"fans\":\"N\""));
		Drive.backToMe(Drive.follower(me[0], 1));
		assertEquals("1", unread(me));
		notice_setting reread = Robolectric.buildActivity(notice_setting.class).setup().get();
		Drive.settle();
		assertTrue(!((Switch) reread.findViewById(R.id.switch1)).isChecked());

		// opened offline, nothing was read, so leaving the screen online writes nothing back
		ConnectivityManager cm = (ConnectivityManager) reread.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<notice_setting> offline = Robolectric.buildActivity(notice_setting.class).setup();
		shadowOf(cm).setActiveNetworkInfo(online);
		offline.pause();
		Drive.settle();
		assertTrue(Drive.post("http://shelfapp.example/app/setupnotif.php", "u", me[0], "cc", me[1]).contains("\"fans\":\"N\""));
	}

	@Test
	public void contactUsNeedsSubjectAndContent() {
		Drive.register(Drive.uniqueEmail(), "secret1");
		request screen = Robolectric.buildActivity(request.class).setup().get();
		Drive.type(screen, R.id.edittext1, "建議");
		Drive.click(screen, R.id.button_add);
		assertEquals(screen.getString(R.string.requesterr), ShadowToast.getTextOfLatestToast());
		Drive.type(screen, R.id.edittext2, "希望多一些書店");
		Drive.click(screen, R.id.button_add);
		assertEquals(screen.getString(R.string.request_send_suc), ShadowToast.getTextOfLatestToast());
		Drive.until(screen::isFinishing);

		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		request offline = Robolectric.buildActivity(request.class).setup().get();
		Drive.type(offline, R.id.edittext1, "建議");
		Drive.type(offline, R.id.edittext2, "內容");
		Drive.click(offline, R.id.button_add);
		assertEquals(screen.getString(R.string.interneterr), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsPageLoads() throws Exception {
		Activity screen = Robolectric.buildActivity(service.class).setup().get();
		String url = shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("隱私權與服務條款"));
		}
	}
}
