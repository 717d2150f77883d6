/*
 * Builds Home's four pages on demand, each a fresh MyFragment told its category index through the
 * current_page argument.
 */
package talmeza.book2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** Home's pager: one MyFragment for each new-book category, 0 to 3. */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	static final int PAGE_COUNT = 4;

	public MyFragmentPagerAdapter(FragmentManager fm, Context con) {
		super(fm);
	}

	@Override
	public Fragment getItem(int page) {
		MyFragment fragment = new MyFragment();
		Bundle args = new Bundle();
		args.putInt("current_page", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
