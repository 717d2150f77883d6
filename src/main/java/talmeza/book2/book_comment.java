/*
 * Shows the reviews for one book, picked by the "isbn" intent extra. onCreate reads the active
 * user's uid from the local profile table and starts loadlist. loadlist posts the uid and isbn to
 * the review service in the background and splits the JSON reply into eight parallel lists, one
 * entry per review. When at least one review arrives, cttab builds a ListView over those lists
 * through MyAdapter and adds three book_comment_tab tabs, each of which gets the raw reply.
 * MyAdapter records each row's laid-out height per review id in static lists, which other code
 * reads through getRowHeight, isMeasured and isReshown.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class book_comment extends TabActivity {
	private LinearLayout ll1;
	private ListView lv;
	private MyAdapter adapter;
	/**
	 * Static, so the flag outlives any single instance; the row layout callback sets it true once
	 * two or fewer reviews remain, and reshowFirstTab clears it.
	 */
	private static boolean measured = false;
	/**
	 * Set only by reshowFirstTab and never cleared in this class.
	 */
	private static boolean reshown = false;
	private static ArrayList<String> rowIds = new ArrayList<String>();
	private static ArrayList<Integer> rowHeights = new ArrayList<Integer>();
	/**
	 * Assigned in onCreate; static so reshowFirstTab can switch tabs without an instance.
	 */
	private static TabHost tabHost;
	/**
	 * Index of the last selected tab, compared with the new index in onTabChanged to choose the
	 * slide direction.
	 */
	private int currentTab;
	/**
	 * Raw server reply kept as text and handed unchanged to every tab as the "alldata" extra.
	 */
	private String alldata;
	private String isbn;
	/**
	 * Parallel lists filled by loadlist: index i in each holds one field of the same review, so
	 * any removal must hit all eight at the same index, as removeItem does.
	 */
	private ArrayList<String> nickArrayList,imgpathArrayList,txtArrayList,rateArrayList,ridArrayList,idArrayList,dateArrayList,
	grade;
	/**
	 * Stays 0 when the profile table has no row with status 'Y'; sent to the server as parameter
	 * m.
	 */
	private int uid = 0; //personal id
	private int[] height ;
	private Context con = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_comment);
		isbn = getIntent().getStringExtra("isbn");
		//all about actionbar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		TextView barTitle = (TextView) findViewById(R.id.bartitle);
		barTitle.setText(R.string.book_title_breview);
		Button topbtn1 = (Button) actionBar.getCustomView().findViewById(R.id.topbtn1);
		topbtn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				onBackPressed();
				overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
			}
		});
		//private data
		DBHelper DH = new DBHelper(con, 1, 1);
		SQLiteDatabase db;
		db = DH.getReadableDatabase();
		// Picks the profile with status 'Y' that has the largest listnum; the limit is bound as a
		// parameter, so at most one row is read.
		Cursor c1 = db
				.rawQuery(
						"select uid from profile where status = 'Y' order by listnum desc limit ?",
						new String[] { "1" });
		if (c1.moveToNext())
			uid = c1.getInt(0);
		c1.close();
		DH.close();
		//tab
		tabHost = getTabHost();
		ImageView divider = new ImageView(this);
		ImageView divider2 = new ImageView(this);
		divider.setBackgroundColor(Color.parseColor("#dadada"));
		divider2.setBackgroundColor(Color.parseColor("#dadada"));
		// Runs the network load off the main thread; tabs and list are built only in its
		// onPostExecute, so the tab host holds no tabs until then.
		new loadlist().execute();
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				//為了分割線設的，顯示每頁Titile 0~0
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

					TextView tv = (TextView) tabHost.getTabWidget().getChildAt(
							i)
							.findViewById(android.R.id.title);
					tv.setTextColor(Color.parseColor("#999999"));
					tabHost.getTabWidget()
							.getChildAt(i)
							.setBackgroundColor(Color.parseColor("#f5f5f5"));
				}

				// After every tab has been greyed, only the selected one gets brown text on white.
				TextView tv = (TextView) tabHost.getCurrentTabView()
						.findViewById(android.R.id.title);
				tv.setTextColor(Color.parseColor("#8c5b42"));
				tabHost.getTabWidget()
				.getChildAt(tabHost.getCurrentTab())
				.setBackgroundColor(Color.parseColor("#ffffff"));
				
				//動畫跑！ start
				View currentView = getTabHost().getCurrentView();
				// A higher index than before slides the new content in from the right; an equal or
				// lower one slides it in from the left. Example: moving from tab 0 to tab 2 uses
				// inFromRightAnimation.
				if (getTabHost().getCurrentTab() > currentTab) {
					currentView.setAnimation(inFromRightAnimation());
				} else {
					currentView.setAnimation(outToRightAnimation());
				}
				// Stored after the animation is chosen, so the next change compares against this
				// tab.
				currentTab = getTabHost().getCurrentTab();
				// end
			}
		});
	}
	@Override
	public void onBackPressed() {
		Log.d("== personal ===", "onBackPressed");
		super.onBackPressed();
		overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
	}
	@Override
	protected void onPause()
	{
		Log.d("== personal ===", "onPause");
		super.onPause();
	}
	/**
	 * Runs on the main thread from onPostExecute and only after loadover is true, so nickArrayList
	 * is non-null when MyAdapter reads its size. It puts a new ListView into ll1, adds three tabs
	 * of types 1, 2 and 3, selects the second and styles the tab bar the same way onTabChanged
	 * does.
	 */
	public void cttab(){
		Log.d(" re tab ", "start");
		height = new int[ nickArrayList.size()];
		for(int xx = 0 ;xx < nickArrayList.size() ; xx++ )
		{
			height[   xx] =  0;
		}
		ll1 = (LinearLayout)findViewById(R.id.ll1);
		lv = new ListView(con);
		ll1.addView(lv);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		
		addNewTab(book_comment.this, book_comment_tab.class,
				getResources().getString(R.string.book_breview_tab1),1);
		addNewTab(book_comment.this, book_comment_tab.class,
				getResources().getString(R.string.book_breview_tab2),2);
		addNewTab(book_comment.this, book_comment_tab.class,
				getResources().getString(R.string.book_breview_tab3),3);

		// Index 1 is the second of the three tabs just added, so that tab opens first.
		tabHost.setCurrentTab(1);

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextColor(Color.parseColor("#999999"));
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundColor(Color.parseColor("#f5f5f5"));
		}

		TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(
				android.R.id.title);
		tv.setTextColor(Color.parseColor("#8c5b42"));
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundColor(Color.parseColor("#ffffff"));

		tabHost.requestFocus();

		// Seeds the slide-direction comparison so the next tab change is measured against the tab
		// opened here.
		currentTab = tabHost.getCurrentTab();
		Log.d(" re tab ", "end");
	}
	/**
	 * Each tab runs the given activity class with the extras type (tabType as text), alldata and
	 * isbn; the tab label is also used as the tab's tag.
	 */
	public void addNewTab(Context context, Class<?> cls, String tabName,int tabType) {
		getResources();
		Intent intent = new Intent().setClass(this, cls);
		Bundle b = new Bundle();
		b.putString("type",String.valueOf(tabType));
		b.putString("alldata",alldata);
		b.putString("isbn",isbn);
		intent.putExtras(b);
		TabHost.TabSpec spec = tabHost.newTabSpec(tabName)
				.setIndicator(tabName)
				.setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(spec);
	}
	public Animation inFromRightAnimation() {
		// Starts one full parent width to the right and slides to its place in 240 ms, speeding up
		// as it goes.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		inFromRight.setDuration(240);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	public Animation outToRightAnimation() {
		// Starts one full parent width to the left and slides to its place, with the same duration
		// and easing as inFromRightAnimation.
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		outtoLeft.setDuration(240);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	/**
	 * Returns the row height recorded for a review id, or 20 if that id has not been laid out yet.
	 * The rowIds and rowHeights lists are parallel and static, so heights stay shared across instances of
	 * this activity.
	 */
	public static int getRowHeight(String id){
		return ((rowIds.indexOf(id)<0)?20:rowHeights.get(rowIds.indexOf(id)));
	}
	/**
	 * Uses the static tabHost, so it only works after onCreate has run. It jumps to the first tab,
	 * clears the "measuring done" flag and sets reshown.
	 */
	public static void reshowFirstTab(){
		tabHost.setCurrentTab(0);
		measured = false;
		reshown = true;
	}
	public static boolean isMeasured(){
		return measured;
	}
	public static boolean isReshown(){
		return reshown;
	}
	/**
	 * Adapter over the parallel review lists rather than its own items list; getCount follows
	 * nickArrayList, so removing entries shrinks the list.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<Item> items = new ArrayList<Item>();
		private LayoutInflater inflater;
		private Context context;
		/**
		 * Per position, mHeights holds the row's laid-out height and mDistances the running total
		 * of heights plus dividers up to that row; both are sized to the review count at
		 * construction and filled with 0.
		 */
		List<Integer> mDistances;
		List<Integer> mHeights;
		private boolean remo = true;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;

			mDistances = new ArrayList<Integer>();
			mHeights = new ArrayList<Integer>();
			for (int i = 0; i < nickArrayList.size(); i++) {

				mDistances.add(0);
				mHeights.add(0);
			}
		}

		@Override
		public int getCount() {
			return nickArrayList.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		/**
		 * Drops one review from all eight lists at the same index, then reattaches the adapter so
		 * the ListView discards its rows and asks getView for fresh ones at the new positions.
		 */
		public void removeItem(int position) {
			 
			nickArrayList.remove( position);
			imgpathArrayList.remove( position);
			txtArrayList.remove( position);
			rateArrayList.remove( position);
			ridArrayList.remove( position);
			idArrayList.remove( position);
			dateArrayList.remove( position);
			grade.remove( position);
			
	 
		// then update the UI so everything is positioned correctly
		Log.d(" count ", "remove " + position);
		// Uses the outer adapter field, which is this adapter once cttab has run.
		lv.setAdapter(adapter);

		Log.d(" count ", "remove over " + position);
	 
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			final int ii = position;
			// A new row is inflated on every call and convertView is ignored, so each call
			// attaches its own layout listener to a fresh view.
			final RelativeLayout v = (RelativeLayout) inflater.inflate(
					R.layout.book_comment_tab_item, parent, false);

			ImageView img =  (ImageView) v.findViewById(R.id.imageView1);
			File bookimg = new File(Environment.getExternalStorageDirectory()
					+ "/+book/" + idArrayList.get( ii) + ".jpg");
			String bookimgpath =Environment.getExternalStorageDirectory()
						+ "/+book/" + idArrayList.get( ii) + ".jpg"; 
			// A file cached under +book on external storage and named by review id is decoded
			// directly; otherwise a download starts only when imgpath is non-empty and its first
			// four characters are exactly http.
			if (bookimg.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(bookimgpath);
				img.setImageBitmap(bm);
			} else {
				if (!imgpathArrayList.get( ii).matches("") && imgpathArrayList
						.get( ii).substring(0, 4)
						.matches("http"))
				{
					new DownloadImageTask(context, img, idArrayList
							.get( ii)).execute(imgpathArrayList
							.get( ii));
				}
			}
			
			 
			TextView name = (TextView) v.findViewById(R.id.textView1);
			name.setText(nickArrayList.get( ii));
			TextView txt = (TextView) v.findViewById(R.id.textView2);
			txt.setText(txtArrayList.get( ii));
			TextView datepas = (TextView) v.findViewById(R.id.textView3);
			datepas.setText(dateArrayList.get( ii));
			RatingBar rb= (RatingBar) v.findViewById(R.id.ratingBar1);
			// rate is stored as text and parsed to a float for the star bar.
			rb.setRating(Float.parseFloat(rateArrayList.get( ii)));

			final ViewGroup ref = v;
			v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					// Removed on the first callback, so each inflated row reports its size once.
					ref.removeOnLayoutChangeListener(this);
					mHeights.set( ii, bottom - top);

					// Row 0 keeps distance 0. Example: with a 2-pixel divider and row 1 laid out
					// 120 high, mDistances[1] = 120 + 0 + 2 = 122.
					if ( ii > 0)
						mDistances.set( ii, bottom - top
								+ mDistances.get( ii - 1)
								+ ((ListView) parent).getDividerHeight());
					// The first height recorded for an id wins; rowIds and rowHeights are appended together
					// so their indexes stay matched.
					if(!rowIds.contains(idArrayList.get( ii))){
						rowIds.add(idArrayList.get( ii));
						rowHeights.add(mHeights.get(ii));
					}

					// Once the second row has been laid out, the first row is removed and the list
					// is laid out again, moving each later review up one place. With ids A, B, C,
					// D: A and B are recorded and A is dropped; then B and C lay out, C is
					// recorded and B is dropped, leaving C and D.
					if (ii == 1) {
						removeItem( ii - 1);
					}
					Log.d(ii+" count " ,String.valueOf(nickArrayList.size()));
					System.out.println(imgpathArrayList);
					// With two or fewer rows left, every height has been recorded, and measured is
					// raised for isMeasured().
					if (nickArrayList.size() <= 2) {
						System.out.println("====end====");
						System.out.println(rowIds);
						System.out.println(rowHeights);
						measured = true;
					}
				}
			});

			return v;

		}

		private class Item {
			final String name;
			final int drawableId;

			Item(String name, int drawableId) {
				this.name = name;
				this.drawableId = drawableId;
			}
		}
	}

	/**
	 * Shows a progress dialog and fetches and parses the reviews off the main thread. Back on the
	 * main thread it builds the tabs only if parsing added at least one review, and it always
	 * dismisses the dialog.
	 */
	class loadlist extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		/**
		 * Becomes true inside the parse loop, so an empty maindata, a failed request or a reply
		 * whose suc is not "suc" leaves it false, and no tabs are built.
		 */
		private boolean loadover = false;
		protected void onPreExecute() {
			dialog = ProgressDialog.show(con, "", "Loading...", true);
		}

		protected String doInBackground(String... params) {
			// When offline nothing is fetched and null is returned, so onPostExecute only closes
			// the dialog.
			if(checkInternet.isOnline(con)){
				String FileURL = "http://www.bookreviews.example/app/getbookreview.php";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				// The server receives the user id as m and the book's isbn; the initial capacity
				// of 1 is only a hint, and the list grows to two.
				nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid)));
				nameValuePairs.add(new BasicNameValuePair("isbn", isbn));
				String sResponse = null;
				JSONObject jObject;
				try {
					try {
						HttpClient httpClient = new DefaultHttpClient();
						HttpPost request = new HttpPost(FileURL);
						request.addHeader(
								"User-Agent",
								"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

						if (nameValuePairs != null)
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						// The client is replaced before the call; the request that gets executed
						// is still the one built above.
						httpClient = new DefaultHttpClient();

						HttpResponse response = null;
						// Protocol and I/O failures are printed and leave sResponse null, and the
						// null check below turns that into an early return.
						try {
							response = httpClient.execute(request);
							sResponse = EntityUtils.toString(response.getEntity());

						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						System.out.println(sResponse);
					} catch (Exception e) {
						System.out.println("err1");
					}
					alldata = sResponse;
					// no response from the server: nothing to parse
					if (alldata == null)
						return null;
					jObject = new JSONObject(alldata);
					// matches compares the whole string against a pattern with no special
					// characters, so suc must equal "suc" exactly.
					if (jObject.getString("suc").matches("suc")) {
						// maindata is read as text and parsed again, and its entries are looked up
						// by the keys k0, k1 and so on up to its length minus one. Example: three
						// entries are read from k0, k1 and k2; a missing key throws JSONException,
						// which ends the loop and keeps the entries already added.
						String maindata = jObject.getString("maindata");
						JSONObject jo = new JSONObject(maindata);
						 
						// Fresh lists are built on every successful parse, replacing any earlier
						// ones.
						nickArrayList = new ArrayList<String>();
						imgpathArrayList = new ArrayList<String>();
						txtArrayList = new ArrayList<String>();
						rateArrayList = new ArrayList<String>();
						ridArrayList = new ArrayList<String>();
						idArrayList = new ArrayList<String>();
						dateArrayList= new ArrayList<String>();
						grade = new ArrayList<String>();

						for (int i = 0; i < jo.length(); i++) {
							String js = jo.getString("k" + i);
							JSONObject jsc = new JSONObject(js);

							Log.d("== nick ===", jsc.getString("nick"));
							// every field is read before any list grows, so an entry that lacks
							// one leaves the lists aligned
							String[] row = { jsc.getString("nick"), jsc.getString("txt"), jsc.getString("rate"),
									jsc.getString("rid"), jsc.getString("id"), jsc.getString("date"), jsc.getString("grade") };
							nickArrayList.add(row[0]);
							// A null or absent imgpath is stored as an empty string, so getView
							// skips the download.
							if (!jsc.isNull("imgpath"))
							imgpathArrayList.add(jsc.getString("imgpath"));
							else 
								imgpathArrayList.add("");
							txtArrayList.add(row[1]);
							rateArrayList.add(row[2]);
							ridArrayList.add(row[3]);
							idArrayList.add(row[4]);
							dateArrayList.add(row[5]);
							grade.add(row[6]);
							
							loadover = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(final String result) {
			// Runs on the main thread, where cttab can add views and tabs.
			if (loadover)
				cttab();
			dialog.dismiss();
		}
	}
}
