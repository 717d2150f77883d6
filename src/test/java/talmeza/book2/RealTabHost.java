/*
 * Robolectric shadows that let tab screens run on Android's real TabHost, TabSpec and TabActivity
 * code. RealTabHost forwards each TabHost constructor to the real one on the real object. The
 * nested shadows stand in for Robolectric's TabActivity and TabSpec shadows while adding nothing,
 * answer false to every SDK sandbox check, and give embedded activities their real parent.
 */
package talmeza.book2;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Takes the place of Robolectric's own TabHost shadow, so the real TabHost runs: the app's tab
 * screens read the tab views that the real one builds.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * Robolectric fills this with the TabHost the shadow is attached to.
	 */
	@RealObject
	private TabHost real;

	@Implementation
	protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr) {
		// Runs the real three-argument constructor on the real object, so the fields it sets up
		// exist before any real TabHost method uses them.
		Shadow.invokeConstructor(TabHost.class, real, ClassParameter.from(Context.class, context),
				ClassParameter.from(AttributeSet.class, attrs), ClassParameter.from(int.class, defStyleAttr));
	}

	@Implementation
	protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// The four-argument constructor is forwarded the same way, with defStyleRes passed on as
		// well.
		Shadow.invokeConstructor(TabHost.class, real, ClassParameter.from(Context.class, context),
				ClassParameter.from(AttributeSet.class, attrs), ClassParameter.from(int.class, defStyleAttr),
				ClassParameter.from(int.class, defStyleRes));
	}

	/** Robolectric's TabActivity shadow makes a TabHost of its own; the real one uses the layout's. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** The tab screens start as embedded activities; the host has no SDK sandbox to ask about them. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, android.content.Intent intent) {
			// Always false, whatever context and intent are passed.
			return false;
		}
	}

	/** A tab screen's parent is the activity that holds it, as the real Activity tells. */
	@Implements(Activity.class)
	public static class TabParent extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		public Activity getParent() {
			// The shadow's own parent is used when it is set. Only when it is null is the
			// Activity's mParent field read by reflection.
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
		}
	}

	/** Robolectric's TabSpec shadow goes with its TabHost shadow, so the real TabSpec runs too. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
