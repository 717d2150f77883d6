/*
 * Sends one POST per requested category off the UI thread and rewrites that category's rows in one
 * database transaction, but only when the reply is JSON that parses in full. The constructor
 * chooses the mode. The pager constructor leaves page at -1, so all four categories load and the
 * pager then gets a new adapter. The refresh constructor names one page and ends by reloading that
 * fragment and closing its pull indicator.
 */
package talmeza.book2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the new-book lists from get_newlist.php and replaces the stored rows of newbooklist:
 * all four categories for home's pager, or one category for a pull to refresh.
 */
class updatelist extends AsyncTask<String, Void, String> {
	private String FileURL = "http://books.example/app/get_newlist.php";
	private Context con;
	private ViewPager pager;
	private FragmentManager fm;
	/**
	 * -1 means all categories; 0 to 3 limits the run to that one category.
	 */
	private int page = -1;
	private PullToRefreshListView lv;
	private MyFragment.MyAdapter adapter;
	private MyFragment fragment;

	public updatelist(Context con, ViewPager pager, FragmentManager fm) {
		this.con = con;
		this.pager = pager;
		this.fm = fm;
	}

	public updatelist(Context con, int page, PullToRefreshListView lv, MyFragment.MyAdapter adapter, MyFragment fragment) {
		this.con = con;
		this.page = page;
		this.lv = lv;
		this.adapter = adapter;
		this.fragment = fragment;
	}

	@Override
	protected String doInBackground(String... params) {
		// Every row stored in this run gets today's month and day: 5 March gives 0305.
		String today = new SimpleDateFormat("MMdd").format(new Date());
		for (int c = 0; c < MyFragmentPagerAdapter.PAGE_COUNT; c++) {
			if (page < 0 || page == c) {
				update(c, today);
			}
		}
		return null;
	}

	/** Replaces the rows of category c with the server's list; a failed request keeps them. */
	private void update(int c, String today) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("c", Integer.toString(c)));
		String sResponse = null;
		try {
			HttpPost request = new HttpPost(FileURL);
			request.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
			sResponse = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!function.isJson(sResponse)) {
			return;
		}
		DBHelper DH = new DBHelper(con, 1, 1);
		SQLiteDatabase db = DH.getWritableDatabase();
		db.beginTransaction();
		try {
			JSONObject jObject = new JSONObject(sResponse);
			// The delete sits inside the transaction, so if a later row fails, the rollback brings
			// the old rows back.
			db.delete("newbooklist", "cate = ?", new String[] { Integer.toString(c) });
			// Rows are read by key, k0 to k(n-1), where n is the number of keys. A reply with k0
			// and k1 stores two books; one with k0 and k2 throws at k1 and keeps the old list.
			for (int i = 0; i < jObject.length(); i++) {
				// getString accepts either a nested object or a string holding JSON, because a
				// nested object comes back as its text.
				JSONObject jo = new JSONObject(jObject.getString("k" + i));
				ContentValues values = new ContentValues();
				values.put("isbn", jo.getString("isbn"));
				values.put("bookname", jo.getString("name"));
				values.put("author", jo.getString("author"));
				values.put("publish", jo.getString("publish"));
				values.put("image", jo.getString("image"));
				// Only intro may be absent, in which case it is stored as an empty string. Every
				// other field is required, and grade, reader and preview must convert to integers.
				values.put("intro", jo.optString("intro"));
				values.put("grade", jo.getInt("grade"));
				values.put("rates", jo.getString("rate"));
				values.put("reader", jo.getInt("reader"));
				values.put("preview", jo.getInt("preview"));
				values.put("getdate", today);
				values.put("cate", c);
				db.insert("newbooklist", null, values);
			}
			// Reached only when every row has parsed; endTransaction in the finally block then
			// commits, and otherwise rolls back.
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DH.close();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// fragment is null only after the pager constructor; there a new adapter rebuilds every
		// page from the fresh rows.
		if (fragment == null) {
			pager.setAdapter(new MyFragmentPagerAdapter(fm, con));
		} else {
			fragment.showbooklist();
			adapter.notifyDataSetChanged();
			lv.onRefreshComplete();
		}
	}
}
