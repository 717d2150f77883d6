/*
 * Shows the books of one category as a list whose rows can each be swiped between two pages,
 * loading the data from a remote service on a background task. onCreate reads the category id,
 * user id and an optional "my" flag from the launching intent, wires the action bar and the bottom
 * buttons, then starts loadbooklist. That task reads the local account id from the profile table,
 * posts user, account and category to the server, and parses the JSON reply into nine parallel
 * lists. Back on the UI thread, showbooklist copies those lists into arrays that MyAdapter reads
 * by row position. The my flag picks each row's second page: edit and delete controls, or a share
 * control backed by a sharebook card. A static progress dialog, shown before the personal screen
 * is opened, is dismissed in onResume.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class booklist_books extends Activity {
	private Context con = this;
	/**
	 * Account id from the highest-listnum active profile row. It stays 0 when no such row exists
	 * and is then posted as "m" = "0".
	 */
	private int muid = 0;
	private ListView lv;
	private MyAdapter Adapter;
	/**
	 * Nine parallel lists in which index i of every list describes the same book. They are filled
	 * together in doInBackground, so all have the same size.
	 */
	private ArrayList<String> imgp = new ArrayList<String>();
	private ArrayList<String> isbnl = new ArrayList<String>();
	private ArrayList<String> bname = new ArrayList<String>();
	private ArrayList<String> author = new ArrayList<String>();
	private ArrayList<String> publish = new ArrayList<String>();
	private ArrayList<String> grade = new ArrayList<String>();
	private ArrayList<String> rate = new ArrayList<String>();
	private ArrayList<String> reader = new ArrayList<String>();
	private ArrayList<String> review = new ArrayList<String>();
	/**
	 * Array snapshots of the lists above, made by showbooklist. MyAdapter and the row click
	 * handlers read these, not the lists.
	 */
	private String[] isbnlist;
	private String[] bnamelist;
	private String[] authorlist;
	private String[] publishlist;
	private String[] readerlist;
	private String[] reviewlist;
	private String[] imgpath;
	private String[] gradelist;
	private String[] ratelist;
	/**
	 * Category id from the intent extra "cate_id", posted to the server as "c".
	 */
	private String cate_id;
	/**
	 * Stays true unless the "my" extra is exactly "N", because matches needs the whole string to
	 * fit.
	 */
	private boolean my=true;
	private String uid;
	/**
	 * Set as soon as one book entry is parsed. onPostExecute builds the list only when it is true,
	 * so an empty or failed reply leaves the ListView with no adapter.
	 */
	private boolean gen = false;
	/**
	 * One share card per row position. Cards are created only when my is false and are added to
	 * sbzone.
	 */
	private sharebook[] sb;
	private LinearLayout sbzone;
	/**
	 * Pager of each row, stored by position in getView so the touch and share handlers of that row
	 * can reach it.
	 */
	private ViewPager[] myViewPager;
	/**
	 * Pages of the row being built. MyPagerAdapter copies this reference when it is constructed,
	 * so getView must assign a fresh list before each new MyPagerAdapter.
	 */
	private List<View> mListViews;
	private Intent bcintent;
	/**
	 * Static, so a dialog opened by one instance can be dismissed by whichever instance resumes
	 * next.
	 */
	private static ProgressDialog dialog;
	private static boolean showdialog=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booklist_books);
		Intent in=getIntent();
		cate_id=in.getStringExtra("cate_id");
		this.uid=in.getStringExtra("uid");
		// Checks for null before matches, because getStringExtra returns null when the extra is
		// absent.
		if(in.getStringExtra("my")!=null && in.getStringExtra("my").matches("N"))
			my=false;
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		// setDisplayOptions replaces every display flag, so only the custom view below is shown in
		// the action bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	                
		actionBar.setCustomView(R.layout.abs_layout3);
		
		TextView bar_title=(TextView)findViewById(R.id.bartitle);
		bar_title.setText(R.string.book_title_books);
		
		Button topbtn1=(Button)actionBar.getCustomView().findViewById(R.id.topbtn1);
		topbtn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The transition is applied after onBackPressed so the closing screen slides out
				// left-to-right.
				onBackPressed();
				overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
			}
		});
		Button addbtn=(Button)findViewById(R.id.button2);
		LinearLayout addLL=(LinearLayout)findViewById(R.id.addLL);
		// The add row is hidden, but its button is still wired the same way as the barcode button.
		addLL.setVisibility(LinearLayout.GONE);
		addbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(con,camerabarcode.class);
	    		intent.putExtra("from", "book");
	    		con.startActivity(intent);
	    		((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
		Button barcodebtn=(Button)findViewById(R.id.button5);
		barcodebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(con,camerabarcode.class);
	    		intent.putExtra("from", "book");
	    		con.startActivity(intent);
	    		((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
		Button keyboardbtn=(Button)findViewById(R.id.button4);
		keyboardbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
	    		bcintent = new Intent(con, keyboard.class);
	    		con.startActivity(bcintent);
	    		((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
		Button personalbtn=(Button)findViewById(R.id.button3);
		personalbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Shown here and closed by onResume when this activity comes back to the front,
				// not by the personal screen.
				dialog = ProgressDialog.show(booklist_books.this.con, "","Loading...", true);
				showdialog=true;
				bcintent = new Intent(con, personal.class);
	    		con.startActivity(bcintent);
	    		((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		}); 
		Button mainbtn=(Button)findViewById(R.id.button1);
		mainbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bcintent = new Intent(con, Main.class);
	    		con.startActivity(bcintent);
	    		((Activity)con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
				// Finishing means Main replaces this screen instead of stacking on top of it.
				finish();
			}
		});
		lv = (ListView)findViewById(R.id.listView1);
		// The list is empty until the task finishes and showbooklist runs on the UI thread.
		new loadbooklist().execute();
	}	
	private void showbooklist(){
		// Each array gets exactly the size of its list. The lists grow in step, so every array has
		// the same length and one position indexes the same book in each.
		imgpath = imgp.toArray(new String[imgp.size()]);
		isbnlist = isbnl.toArray(new String[isbnl.size()]);
		bnamelist = bname.toArray(new String[bname.size()]);
		gradelist = grade.toArray(new String[grade.size()]);
		ratelist = rate.toArray(new String[rate.size()]);
		authorlist = author.toArray(new String[author.size()]);
		publishlist = publish.toArray(new String[publish.size()]);
		readerlist = reader.toArray(new String[reader.size()]);
		reviewlist = review.toArray(new String[review.size()]);

		// Sized to the row count so getView can store one pager per position.
		myViewPager=new ViewPager[bnamelist.length];
		Adapter = new MyAdapter(this);
		lv.setAdapter(Adapter);
		
		// sb and sbzone are assigned after setAdapter but are read only inside getView, when the
		// list lays out its rows.
		sb=new sharebook[bnamelist.length];
		sbzone=(LinearLayout)findViewById(R.id.sb);		
		
	}
	class loadbooklist extends AsyncTask<String, Void, String> {
		/**
		 * A separate dialog from the static one. It only covers the load and is dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog dialog = null;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(booklist_books.this.con, "","Loading...", true);
		}
        @Override
        protected String doInBackground(String... params)
        {
        	
    		DBHelper DH = new DBHelper(con,1,1); 
    		SQLiteDatabase db2 = DH.getReadableDatabase(); 
    		// The limit is bound as "1", so at most one row comes back. The loop therefore sets
    		// muid at most once.
    		Cursor cursor = db2.rawQuery( "select uid from profile where status='Y' order by listnum desc limit ?" , new String[]{"1"});
    		while (cursor.moveToNext()) {
    			muid=cursor.getInt(0);
    		}
    		cursor.close();
    		     		
    		DH.close();
        	
    		String FileURL = "http://www.bookshelf.example/app/getuserbooks.php";
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
    		nameValuePairs.add(new BasicNameValuePair("u",booklist_books.this.uid));
    		nameValuePairs.add(new BasicNameValuePair("m",String.valueOf(muid)));
    		nameValuePairs.add(new BasicNameValuePair("c",booklist_books.this.cate_id));
    		// Stays null if the request throws. function.isJson then decides whether anything is
    		// parsed.
    		String sResponse = null;
			try
				{
				// Create a new HttpClient and Post Header
				 HttpClient httpClient = new DefaultHttpClient();
				 HttpPost request = new HttpPost(FileURL);
				  request.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
	                if(nameValuePairs!=null){
	                	request.setEntity(new UrlEncodedFormEntity(nameValuePairs,  "UTF-8"));
	                }
	                // The request is sent through this second client. The one created above is
	                // replaced before it is used.
	                httpClient = new DefaultHttpClient();
	                    try {
	                    	
							// Reads the whole response body as one string.
							sResponse = EntityUtils.toString(httpClient.execute(request).getEntity());
							
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
				System.out.println(sResponse);
				}
			catch(Exception e)
			{
				System.out.println("err1");
			}
		    // A reply that is not JSON is skipped, so the lists stay empty and gen stays false.
		    if(function.isJson(sResponse))
			{
		    	JSONObject jObject;
		    	try 
		    	{
		    		jObject = new JSONObject(sResponse);
		    		  // getString throws JSONException when a key is missing. That ends parsing,
		    		  // but rows already added are kept.
		    		  String suc = jObject.getString("suc");
		    		  String msg = jObject.getString("msg");
		    		  String maindata = jObject.getString("maindata");
		    		  JSONObject jo = new JSONObject(maindata);
		    		  // Entries are keyed "c0", "c1", ... up to the key count. For example, three
		    		  // keys make the loop read c0, c1 and c2, and any missing key number throws.
		    		  for(int i=0;i<jo.length();i++){
		    			  			String js = jo.getString("c"+i);
		    			  			Log.d("== personal3 js ===", js);
								JSONObject jsc = new JSONObject(js);
								// every field is read before any list grows, so an entry that lacks one leaves the
								// lists aligned
								String[] row = { jsc.getString("book_image"), jsc.getString("isbn"), jsc.getString("book_name"),
										jsc.getString("book_grade"), jsc.getString("book_rate"), jsc.getString("book_author"),
										jsc.getString("book_publish"), jsc.getString("book_reader"), jsc.getString("book_review") };
								imgp.add(row[0]);
								isbnl.add(row[1]);
								bname.add(row[2]);
								grade.add(row[3]);
								rate.add(row[4]);
								author.add(row[5]);
								publish.add(row[6]);
								reader.add(row[7]);
								review.add(row[8]);
								gen=true;
			    		  }
		    		} 
		    		catch (JSONException e) 
		    		{
		    			e.printStackTrace();
		    		}
			}
    		// The result is not used. All data reaches onPostExecute through the activity's
    		// fields.
    		return null;
        }

        @Override
        protected void onPostExecute(final String result)
        {
        	if(gen)
        		showbooklist();
        	// The dialog is dismissed whether or not any book was loaded.
        	dialog.dismiss();
        }
    }
	/**
	 * Flips a ViewFlipper to its next child on a fling. onFling is the only callback that consumes
	 * its event.
	 */
	class GestureCallBack implements OnGestureListener {
        ViewFlipper flipper;
        public GestureCallBack(ViewFlipper fli){
                flipper = fli;
        }
        @Override
        public boolean onDown(MotionEvent arg0) {
                return false;
        }

        @Override
        public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
                        float arg3) {
                Log.d("== personal ===", "fling");
                System.out.println("fling");
                // Every fling, whatever its direction, shows the next child with the right-to-left
                // animations.
                Animation animationRo = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.filp_r2lo);
                Animation animationRi = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.filp_r2li);
                flipper.setInAnimation(animationRi);
                flipper.setOutAnimation(animationRo);
                flipper.showNext();
                return true;
        }
        @Override
        public void onLongPress(MotionEvent arg0) {
        }

        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                        float arg3) {
                return false;
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
                Log.d("== personal ===", "press");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
                return false;
        }
	}
	/**
	 * Serves the two pages of a row from the mListViews it was made with. instantiateItem returns the page view itself,
	 * so isViewFromObject is a plain identity check.
	 */
	private class MyPagerAdapter extends PagerAdapter {
        // the row's own pages, taken when the adapter is made for that row
        private final List<View> views = mListViews;
        @Override  
        public int getCount() {  
            // Each row supplies two pages, r1 and r2, so the count is 2.
            return views.size();  
        }  
        @Override  
        public Object instantiateItem(View container, int position){  
            ((ViewPager)container).addView(views.get(position), 0);  
            return views.get(position);  
        }  
        @Override  
        public void destroyItem(View container, int position, Object object) {  
            ((ViewPager) container).removeView(views.get(position));  
        }  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            return view==(object);  
        }  
		@Override
		public void finishUpdate(View arg0) {	
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		@Override
		public Parcelable saveState() {
			// Nothing is saved, so a pager starts fresh when it is restored.
			return null;
		}
		@Override
		public void startUpdate(View arg0) {
		}  
	} 
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<Item> items = new ArrayList<Item>();
		/**
		 * Replaced on every getView call. Each row's pager keeps the adapter it was given.
		 */
		private MyPagerAdapter myAdapter;
		public MyAdapter(Context c) {
			inflater = LayoutInflater.from(c);
			context = c;
		}
		@Override
		public int getCount() {
			// All snapshot arrays share this length, so any position below it is valid in each of
			// them.
			return bnamelist.length;
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself. Callers get row data from the arrays, not from this
			// item.
			return position;
		}	
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {  
			final int ii = position;
			// A new row is inflated on every call with convertView unused, so each call rebuilds
			// the row and overwrites the per-position entries in myViewPager and sb.
			RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.personal_savbooks_item, parent, false);
	 		// The grade string is parsed as an int. A non-numeric value throws
	 		// NumberFormatException here.
	 		DrawView grade = new DrawView(con,Integer.valueOf(gradelist[position]),65,80,20,30,110,30,115,75);
	 		grade.setMinimumHeight(300);
	 		grade.setMinimumWidth(100);
	 		grade.invalidate();
	 		FrameLayout gradeLinearLayout = (FrameLayout) v.findViewById(R.id.gradeLinearLayout);
	 		// The container is cleared first so only this row's grade view is shown.
	 		gradeLinearLayout.removeAllViews();
	 		gradeLinearLayout.addView(grade);
	 		 
	 		RatingBar rb=(RatingBar) v.findViewById(R.id.ratingBar1);
	 		// The rate string is parsed as a float for the RatingBar, for example "3.5" shows
	 		// three and a half stars.
	 		rb.setRating(Float.parseFloat(ratelist[position]));
	 		
	 		final ImageView img= (ImageView) v.findViewById(R.id.imageView1); 		
	 		
	 		// A cover already saved as <isbn>.jpg in the +book folder of external storage is
	 		// decoded from disk. Otherwise a server path starting with "http" is fetched by
	 		// DownloadImageTask, and any other path leaves the image unset.
	 		final File bookimg = new File(Environment.getExternalStorageDirectory()+"/+book/"+isbnlist[position]+".jpg");
			String bookimgpath =Environment.getExternalStorageDirectory()+"/+book/"+isbnlist[position]+".jpg";
			if(bookimg.exists()){
				 Bitmap imgbm = BitmapFactory.decodeFile(bookimgpath);
				 img.setImageBitmap(imgbm);
			}else if(imgpath[position].startsWith("http")){
				 new DownloadImageTask(context,img,isbnlist[position]).execute(imgpath[position]);
			}
			// Final copy so the click handlers below keep this row's ISBN.
			final String isbn = isbnlist[position];
			
			TextView bname = (TextView) v.findViewById(R.id.textView1);//book name
			bname.setText(bnamelist[position]);
			TextView publish = (TextView) v.findViewById(R.id.textView2);
			publish.setText(publishlist[position]);
			TextView author = (TextView) v.findViewById(R.id.textView3);
			author.setText(authorlist[position]);
			TextView breader = (TextView) v.findViewById(R.id.textView4);
			breader.setText(readerlist[position]);
			TextView breview = (TextView) v.findViewById(R.id.textView5);
			breview.setText(reviewlist[position]);
			
			//r1----------------------
			LinearLayout r1=new LinearLayout(context);
			LinearLayout book_link =new LinearLayout(context);
			LinearLayout.LayoutParams book_linkr= new LinearLayout.LayoutParams(function.dpToPx(context,120),LayoutParams.MATCH_PARENT);
			book_link.setLayoutParams(book_linkr);
			book_link.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(con,book.class);
					intent.putExtra("isbn", isbn);
		    		con.startActivity(intent);
		    		((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
		    					    		
				}
			});
			r1.addView(book_link);
			//r2----------------------
			LinearLayout r2=new LinearLayout(context);
			r2.setGravity(Gravity.CENTER_VERTICAL);
			View layout1;
			// my chooses the r2 layout with edit and delete icons, or the r3 layout with a share
			// button, which is also centered.
			if(my)
			{
				layout1 = inflater.inflate(R.layout.r2, null);
			}
			else
			{
				layout1 = inflater.inflate(R.layout.r3, null);
				r2.setGravity(Gravity.CENTER);
				
			}
			r2.addView(layout1);

				
				if(my){
					ImageView editb = (ImageView) layout1.findViewById(R.id.imageView3);
					editb.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Passes this row's values from the snapshot arrays to the manage
							// screen.
							Intent intent = new Intent(con,book_manage.class);
							intent.putExtra("isbn", isbn);
							intent.putExtra("book_image", imgpath[ii]);
							intent.putExtra("book_name", bnamelist[ii]);
							intent.putExtra("book_author", authorlist[ii]);
							intent.putExtra("book_publish", publishlist[ii]);
							con.startActivity(intent);
				    		((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
					});
					ImageView deleteb = (ImageView) layout1.findViewById(R.id.imageView2);
					deleteb.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
					  		// Deletes only when a MyCateRelation row with this ISBN exists. The
					  		// delete removes every row with that ISBN and then records the change
					  		// in ModifyLog.
					  		DBHelper DH2 = new DBHelper(con,2,2);
					  		Cursor cursor = DH2.getReadableDatabase().rawQuery( "select isbn from MyCateRelation where isbn=?" , new String[]{isbn});
							if(cursor.moveToNext())
							{   
								SQLiteDatabase db = DH2.getWritableDatabase();
								db.delete("MyCateRelation", "isbn=?", new String[]{isbn});
								ContentValues values = new ContentValues();
								// The log time is milliseconds since the epoch, stored as a
								// string.
								String date = String.valueOf(System.currentTimeMillis());
					    		values.put("table_name","MyCateRelation");
					    		values.put("time", date);
					    		values.put("act","D");

					    		db.insert("ModifyLog", null, values); 
					    		cursor.close();
					    		DH2.close();
					    		
					    		DBHelper DH = new DBHelper(con,1,1);
				        		// The whole MyBook.db file is uploaded, once for each active
				        		// profile row returned (at most one), and only if the file exists.
				        		String uploadFile = con.getDatabasePath("MyBook.db").getPath(); 
				        		String actionUrl = "https://www.bookshelf.example/app/dbupload.php";
				        		cursor = DH.getReadableDatabase().rawQuery( "select fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?" , new String[]{"1"});
				        		while (cursor.moveToNext()) {
				        			File f = new File(uploadFile);
				        			if (f.exists()) {
				        				uploaddb t = new uploaddb(con,uploadFile,cursor.getString(0),cursor.getString(1),cursor.getString(2));
				        				t.execute(actionUrl);
				        			}
				        		}
				        		cursor.close();
				        		DH.close();
							 	Toast.makeText(booklist_books.this, R.string.book_manage_del_succ, Toast.LENGTH_SHORT).show();   
							 	// Finishing and then starting the same intent reloads the list
							 	// from the server without the deleted book.
							 	booklist_books.this.finish();
							 	startActivity(booklist_books.this.getIntent());
							}
							else
							{
								 Toast.makeText(booklist_books.this, R.string.book_manage_del_already, Toast.LENGTH_SHORT).show();
								 cursor.close();
							}
							// Reached after both branches, so DH2 is closed even when nothing was
							// deleted.
							DH2.close();
						}
					});
				}
				else//my=false
				{
					ImageButton shareimg = (ImageButton) layout1.findViewById(R.id.shareimg);
					// Any card made earlier for this position is removed first, so sbzone keeps at
					// most one card per row even though rows are rebuilt.
					if(sb[ii]!=null) sbzone.removeView(sb[ii]);
					// Grade is parsed as an int and rate as a float, the same conversions used for
					// the row display.
					sb[ii]= new sharebook(con,imgpath[ii],isbnlist[ii],Integer.parseInt(gradelist[ii]),Float.parseFloat(ratelist[ii]));
					sbzone.addView(sb[ii]);
					sbzone.invalidate();
					
					shareimg.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0) 
						{
							// The drawing cache captures the card as it is currently laid out in
							// sbzone. It is written as head.jpg in the +book folder, replacing any
							// earlier file, before the share screen opens.
							sb[ii].setDrawingCacheEnabled(true);//設置可以為繪圖緩存
							Bitmap bitmap =sb[ii].getDrawingCache();//可根據自己需要進行處理 
							 File file=new File(Environment.getExternalStorageDirectory()+"/+book/"+"/head.jpg");
							try{
							
								if(!file.exists())
								{
								 file.createNewFile();//這里是建立一個空文件 
								} 
								FileOutputStream ostream = new FileOutputStream(file); 
								bitmap.compress(CompressFormat.JPEG, 100, ostream);//把圖象壓縮保存sd卡來 
								ostream.close(); 
								sb[ii].invalidate();
								Toast.makeText(con, "圖片存檔完成", Toast.LENGTH_SHORT).show();				
								Intent intent = new Intent(con,fbshare.class);
								con.startActivity(intent);
					    		((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
							}catch(Exception e){e.printStackTrace();} 
							finally{ 
								sb[ii].setDrawingCacheEnabled(false);//使用完后把這個然冊除掉，不占用系統資源 
							} 
							// Runs after the try/finally, so the row returns to its first page
							// even when saving fails.
							myViewPager[ii].setCurrentItem(0);
						}	
					});
				}
			
			// A new list for each row, assigned before the pager adapter is built because that
			// adapter captures mListViews at construction.
			mListViews = new ArrayList<View>();
			mListViews.add(r1);
			mListViews.add(r2);
			myAdapter = new MyPagerAdapter();
			
			// The pager is stored by position so the touch listeners below can look it up by ii.
			myViewPager[position] = (ViewPager)v.findViewById(R.id.viewpagerLayout);
			myViewPager[position].setAdapter(myAdapter);
			myViewPager[position].setCurrentItem(0);
			// Any drag on page 0 moves to page 1, and the r2 listener below does the reverse. Both
			// return true, so these pages consume every touch event they receive.
			r1.setOnTouchListener(new OnTouchListener() 
			{
				 @Override
	    	     public boolean onTouch(View v, MotionEvent event)     
	    	     {  
					 Log.d("per", "touch"+ii+"="+myViewPager[ii].getCurrentItem());
					 switch (event.getAction()){
					 	case MotionEvent.ACTION_CANCEL:
					 		break;
					 	case MotionEvent.ACTION_DOWN:
					 		break;
					 	case MotionEvent.ACTION_UP:
					 		break;
					 	case MotionEvent.ACTION_MOVE:
					 		Log.d("per", "move");
					 		if(myViewPager[ii].getCurrentItem()==0)
    							myViewPager[ii].setCurrentItem(1);
					 		break;
					 }
	    	         return true;     
	    	     } 
			});
			r2.setOnTouchListener(new OnTouchListener() 
			{
				 @Override
	    	     public boolean onTouch(View v, MotionEvent event)     
	    	     {  
					 Log.d("per", "touch"+ii+"="+myViewPager[ii].getCurrentItem());
					 switch (event.getAction()){
					 	case MotionEvent.ACTION_CANCEL:
					 		break;
					 	case MotionEvent.ACTION_DOWN:
					 		break;
					 	case MotionEvent.ACTION_UP:
					 		break;
					 	case MotionEvent.ACTION_MOVE:
					 		Log.d("per", "move");
					 		if(myViewPager[ii].getCurrentItem()==1)
    							myViewPager[ii].setCurrentItem(0);
					 		break;
					 }
	    	         return true;       
	    	     } 
			});
				
			return v;  
		}
		private class Item {
			final String name;
			Item(String name) {
				this.name = name;
			}
		} 

	}
	/**
	 * The flag makes sure the dialog is dismissed only after a button handler showed it. Clearing
	 * the flag stops a second dismiss on a later resume.
	 */
	public void onResume(){
		super.onResume();
		if(showdialog){
			dialog.dismiss();
			showdialog=false;
		}
		
	}
}
