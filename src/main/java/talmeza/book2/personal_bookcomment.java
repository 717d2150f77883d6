/*
 * Shows a list of one user's book reviews that arrive as a JSON string in the launching intent,
 * with one row per review. onCreate reads the active profile's credentials from the local database
 * and parses the reply into parallel arrays indexed by row position. It then wires the list
 * adapter, plus a scroll listener that drives the parent screen's scroll view. Each row holds a
 * two-page ViewPager: the first page opens the review detail; the second offers edit and delete
 * for the user's own reviews, or a share card otherwise. Deleting posts to the server, logs the
 * change locally and relaunches the personal screen on tab 2.
 */
package talmeza.book2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class personal_bookcomment extends Activity {
	private ListView lv;
	private String uid;
	private String fbuid;
	private String email;
	private String imgp;
	private String nick;
	private String review_string;
	private Context con=this;
	private int mPosition = 0;
	private int mOffset = 0;
	private int pf_listnum;
	private String checkcode;
	/**
	 * Becomes false only when the intent's "my" extra equals "N"; it chooses owner controls
	 * (layout r2) or share controls (layout r3) for every row.
	 */
	private boolean my=true;
	/**
	 * Stays true unless the reply body yields at least one entry; while true, onCreate sets up no
	 * list, so the adapter never reads the unfilled arrays.
	 */
	private boolean zero=true;
	private ImageView[] img;
	private ViewPager []myViewPager; 
	private List<View> mListViews; 
	private VerticalScrollview myScroll;
	/**
	 * One share card per row, filled only when my is false; each card's view is also placed in
	 * sbzone.
	 */
	private sharebook[] sb;
	private LinearLayout sbzone;
	/**
	 * Static, so the flag and dialog are shared by every instance of this activity.
	 */
	private static boolean showdialog = false;
	private static ProgressDialog dialog;
	
	/**
	 * The nine arrays are parallel: index i in each describes the same review, the body entry
	 * keyed "r"+i.
	 */
	private String isbnlist[];
	private String ratelist[];
	private String contentlist[];
	private String bnamelist[];
	private String imgpath[];
	private String datepass[];
	private String authorlist[];
	private String publishlist[];
	private String gradelist[];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_bookcomment);		
		Log.d("== personal ===","3");
		Intent in=this.getIntent();		
		uid=in.getStringExtra("uid");
		imgp=in.getStringExtra("img");
		nick=in.getStringExtra("nick");
		if(in.getStringExtra("review_string")!=null){
			review_string=in.getStringExtra("review_string");
		}
		if(in.getStringExtra("my")!=null){
			Log.d("== personal my ===",in.getStringExtra("my"));
			// matches needs the whole extra to equal "N", so "N" turns my off while "No" leaves it
			// true.
			if(in.getStringExtra("my").matches("N")){
				my=false;
			}
		}
		DBHelper DH=new DBHelper(con,1,1);
		// Picks the active profile (status 'Y') with the highest listnum; its fbuid, email and
		// checkcode go with every delete request. If no row matches, the three fields stay null.
		Cursor cursor=DH.getReadableDatabase().rawQuery("select fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?",new String[]{"1"});		
		if(cursor.moveToNext()){			
			fbuid=cursor.getString(0);
			email=cursor.getString(1);
			checkcode=cursor.getString(2);			
		}
		cursor.close();
		DH.close();
		if(review_string!=null){
			try {
				// Only a JSON reply whose suc equals "suc" fills the arrays; any other reply
				// leaves zero true and no list is built.
				if(function.isJson(review_string)){
					JSONObject jObject = new JSONObject(review_string);
					String suc=jObject.getString("suc");
					if(suc.matches("suc")){
						String msg=jObject.getString("msg");	
						String body=jObject.getString("body");
						// body is itself a JSON string, so it is parsed a second time.
						JSONObject jo = new JSONObject(body);
						ArrayList <String> isbnArrayList = new ArrayList <String> ();
						ArrayList <String> rateArrayList = new ArrayList <String> ();
						ArrayList <String> contentArrayList = new ArrayList <String> ();
						ArrayList <String> book_nameArrayList = new ArrayList <String> ();
						ArrayList <String> book_imageArrayList = new ArrayList <String> ();
						ArrayList <String> datepassArrayList = new ArrayList <String> ();
						ArrayList <String> author = new ArrayList <String> ();
						ArrayList <String> publish = new ArrayList <String> ();
						ArrayList <String> grade = new ArrayList <String> ();
						
					    // Keys are read as r0, r1, … up to jo.length()-1, so the body must hold
					    // consecutive keys from r0. For example, three keys give r0, r1 and r2; a
					    // gap makes getString throw JSONException, which the catch below handles.
					    for(int i=0; i < jo.length(); i++) {
					    	String r = "r"+i;
					    	String js = jo.getString(r);
							JSONObject jsc=new JSONObject(js);
							isbnArrayList.add(jsc.getString("isbn"));
							rateArrayList.add(jsc.getString("rate"));
							contentArrayList.add(jsc.getString("content"));
							book_nameArrayList.add(jsc.getString("book_name"));
							book_imageArrayList.add(jsc.getString("book_image"));
							datepassArrayList.add(jsc.getString("datepass"));
							author.add(jsc.getString("book_author"));
							publish.add(jsc.getString("book_publish"));
							grade.add(jsc.getString("book_grade"));
							zero=false;
					    }
					    // Arrays are built only after the whole loop succeeds, so all nine have
					    // the same length.
					    isbnlist = isbnArrayList.toArray(new String[isbnArrayList.size()]);
					    ratelist = rateArrayList.toArray(new String[rateArrayList.size()]);
					    contentlist = contentArrayList.toArray(new String[contentArrayList.size()]);
					    bnamelist = book_nameArrayList.toArray(new String[book_nameArrayList.size()]);
					    imgpath = book_imageArrayList.toArray(new String[book_imageArrayList.size()]);
					    datepass = datepassArrayList.toArray(new String[datepassArrayList.size()]);
					    authorlist= author.toArray(new String[author.size()]);
					    publishlist= publish.toArray(new String[publish.size()]);
					    gradelist= grade.toArray(new String[grade.size()]);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				// a reply that breaks off builds no arrays, so no list is shown
				zero=true;
			}
		}
		// Everything below reads bnamelist, so it runs only when parsing produced entries.
		if(!zero){
			// One pager per row, kept so the share handler can return its row's pager to page 0.
			myViewPager = new ViewPager[bnamelist.length];
			
			
			lv = (ListView)this.findViewById(R.id.listView1);
			lv.setAdapter(new MyAdapter(this));
			
			// The scroll view is looked up in the parent activity's layout, so this screen must
			// run embedded in a parent that has scrollView1.
			myScroll=(VerticalScrollview) getParent().findViewById(R.id.scrollView1);
			myScroll.fullScroll(VerticalScrollview.FOCUS_DOWN);

			lv.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// mPosition/mOffset hold the first visible position and its top offset from the last scroll
					int offset = 0;
					int position = lv.getFirstVisiblePosition();
					View v = lv.getChildAt(0);
					if (v != null)
						offset = v.getTop();
	
					// Traced: from (3, -40) to (3, -60) the first branch scrolls the outer view
					// down. From (0, -20) to (0, 0) the first test fails and the second scrolls it
					// up. From (0, 0) to (0, 0) the first branch still matches, because equal
					// offsets count.
					if (mPosition > position || (mPosition == position && mOffset >= offset)) {
						// post queues the scroll on the view's message queue instead of running it
						// inside the scroll callback.
						myScroll.post(new Runnable() {
							@Override
							public void run() {
								 Log.d("== personal ===","go top");
								myScroll.fullScroll(VerticalScrollview.FOCUS_DOWN);
							}
						});
					} else if (position == 0 && offset == 0) {
						// list view is at its very top
						 Log.d("== personal ===","top");
						myScroll.post(new Runnable() {
							@Override
							public void run() {
								 Log.d("== personal ===","go top");
								myScroll.fullScroll(VerticalScrollview.FOCUS_UP);
							}
						});
					}
					// Saved for comparison on the next state change.
					mPosition = position;
					mOffset = offset;
				}
			});
				
			// Share cards and cover views are sized to the row count before any row is built.
			sb=new sharebook[bnamelist.length];
			sbzone=(LinearLayout)this.findViewById(R.id.sb);
			img=new ImageView[bnamelist.length];		
		}
	}
	/**
	 * Only logs; nothing is saved or released here.
	 */
	public void onPause() {
		super.onPause();
		Log.d("ps", "onpause");

	}

	 public void onResume() 
	    {
	        super.onResume();
	   	 // Dismisses the shared dialog once, then clears the flag so a later resume does not
	   	 // dismiss it again.
	   	 if(showdialog){
	   		 dialog.dismiss();  
	   		 showdialog=false;
	   	 }
	    }
	/**
	 * Builds each row from the parallel arrays at its position.
	 */
	private class MyAdapter extends BaseAdapter {
		
		private class Item {
			final String name;
			final int drawableId;

			Item(String name, int drawableId) {
				this.name = name;
				this.drawableId = drawableId;
			}
		}

		private LayoutInflater inflater;
		private List <Item> items = new ArrayList<Item>();
		private Context context;
		private MyPagerAdapter myAdapter;

		private float upX;
	    private float upY;
	    private float downX;
	    private float downY;
		public MyAdapter(Context c) {
			
			this.inflater = LayoutInflater.from(c);
			this.context=c;
		}

		/**
		 * Row count is bnamelist's length; the other arrays have the same length because they are
		 * filled in the same loop.
		 */
		public int getCount() {
			return bnamelist.length;
		}

		/**
		 * The position itself serves as both the item and its id.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Final copy of the position, captured by the click listeners below.
			final int ii=position;
			// A new row is always inflated and convertView is ignored, so every call rebuilds the
			// pages, the listeners and, for other users' reviews, the share card.
			RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.personal_bookcomment_item,parent,false);
			img[position]=(ImageView) v.findViewById(R.id.imageView1);
			// A cached cover at external storage /+book/<isbn>.jpg is used first. Otherwise an
			// http image path is fetched by DownloadImageTask into this view. With neither, the
			// image view keeps its layout default.
			File bookimg=new File(Environment.getExternalStorageDirectory()+"/+book/"+isbnlist[position]+".jpg");	
			String bookimgpath=Environment.getExternalStorageDirectory()+"/+book/"+isbnlist[position]+".jpg";
			if(bookimg.exists()){
				Bitmap imgbm=BitmapFactory.decodeFile (bookimgpath,function.getBitmapOptions(3));
				img[position].setImageBitmap(imgbm);
			}
			else if(imgpath[position].startsWith("http")) {
				new DownloadImageTask(context,img[position],isbnlist[position]).execute(imgpath[position]);
			}
			TextView bname = (TextView)v.findViewById(R.id.textView1);
			bname.setText(bnamelist[position]);		
			
			TextView content = (TextView)v.findViewById(R.id.textView2);
			content.setText(contentlist[position]);

			TextView datepas = (TextView)v.findViewById(R.id.textView3);
			datepas.setText(datepass[position]);

			RatingBar rb = (RatingBar)v.findViewById(R.id.ratingBar1);
			// The rate must be a numeric string, or parseFloat throws NumberFormatException and
			// the row fails.
			rb.setRating(Float.parseFloat(ratelist[position]));
			
			// First pager page: a 120dp-wide clickable strip that opens the review detail.
			LinearLayout r1 = new LinearLayout(context);   
			final LinearLayout book_link=new LinearLayout(context);
			LinearLayout.LayoutParams book_linkr = new LinearLayout.LayoutParams(function.dpToPx(context, 120), LinearLayout.LayoutParams.MATCH_PARENT);			        	
	        book_link.setLayoutParams(book_linkr);
	        book_link.setOnClickListener(new View.OnClickListener(){
		         public void onClick(View arg0) { 
		        	// The detail screen gets this row's book fields, the profile nick, image and
		        	// uid from the launching intent, and this review's text, rate and time.
		        	Intent inn=new Intent(con,book_readcomment.class);
					inn.putExtra("isbn", isbnlist[ii]);
					inn.putExtra("book_name", bnamelist[ii]);
					inn.putExtra("book_image", imgpath[ii]);
					inn.putExtra("book_author", authorlist[ii]);
					inn.putExtra("book_publish", publishlist[ii]);
					inn.putExtra("book_grade", gradelist[ii]);	
					inn.putExtra("nick", nick);
					inn.putExtra("imgpath", imgp);	
					inn.putExtra("id", uid);
					inn.putExtra("reviewtxt", contentlist[ii]);
					inn.putExtra("reviewrate", ratelist[ii]);	
					inn.putExtra("reviewtime", datepass[ii]);						
					con.startActivity(inn);
					((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
		         } 
		   });
	        r1.addView(book_link);
	        
	        // Second pager page; the share layout is centered, while the owner layout is only
	        // centered vertically.
	        LinearLayout r2 = new LinearLayout(context);
	        r2.setGravity(Gravity.CENTER_VERTICAL);
	        final View layout1;
	        if(my){
	        	layout1 = inflater.inflate(R.layout.r2, null);
	        }
	        else{
	        	layout1 = inflater.inflate(R.layout.r3, null);
	        	r2.setGravity(Gravity.CENTER);
	        }    
			r2.addView(layout1);			
			if(my){
				ImageView editb=(ImageView) layout1.findViewById(R.id.imageView3);
				editb.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						// Edit opens the comment screen with from "p" and the book fields; the
						// existing review text and rate are not passed.
						Intent inn=new Intent(con,comment.class);
						inn.putExtra("from", "p");
						inn.putExtra("isbn", isbnlist[ii]);
						inn.putExtra("book_image", imgpath[ii]);
						inn.putExtra("book_name", bnamelist[ii]);
						inn.putExtra("book_author", authorlist[ii]);
						inn.putExtra("book_publish", publishlist[ii]);
						con.startActivity(inn);
						((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
					}
				});
				ImageView deleteb=(ImageView) layout1.findViewById(R.id.imageView2);
				deleteb.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						// Offline, the tap does nothing: no request is sent and no message is
						// shown.
						if(checkInternet.isOnline(con)){
							String FileURL="https://www.reviews.example/app/review.php";			
							// The request carries the profile credentials, this row's isbn and
							// action "D".
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				    		nameValuePairs.add(new BasicNameValuePair("fbuid",fbuid));
				    		nameValuePairs.add(new BasicNameValuePair("email",email));
				    		nameValuePairs.add(new BasicNameValuePair("cc",checkcode));  			    		
				    		nameValuePairs.add(new BasicNameValuePair("isbn",isbnlist[ii]));
				    		nameValuePairs.add(new BasicNameValuePair("ac","D"));
							// getFile is subclassed so the server reply is handled in
							// onPostExecute after the superclass's own handling.
							getFile gbl=new getFile(personal_bookcomment.this,personal_bookcomment.this,FileURL,nameValuePairs){
							  protected void onPostExecute(String sResponse) {
							    super.onPostExecute(sResponse);
							try {
								if(function.isJson(sResponse)){
									JSONObject jObject = new JSONObject(sResponse);
									String suc=jObject.getString("suc");		
									// Only "sucrm" counts as deleted. Other JSON replies show the
									// server's msg, a non-JSON reply shows errmsg4, and a
									// JSONException is only printed.
									if(suc.matches("sucrm")){
										Toast.makeText(con,R.string.book_comment_delsucc, Toast.LENGTH_SHORT).show();
										// record the deletion in the local modify log
										 int write=2;
									        int read=2;
									        DBHelper DH=new DBHelper(con,write,read);
									        SQLiteDatabase db=DH.getWritableDatabase();
									        ContentValues values = new ContentValues();
					                        // Time is stored as epoch milliseconds in string form.
					                        String date=String.valueOf(System.currentTimeMillis());
					                        values.clear();   
					                        values.put("table_name", "book_review");
					                        values.put("time", date);
					                        values.put("act", "D");
						    				db.insert("ModifyLog", null, values);
										// The progress dialog covers the relaunch of the personal
										// screen on tab 2.
										ProgressDialog.show(con, "", "Loading...", true);
										Intent inn=new Intent(con,personal.class);
										inn.putExtra("tab","2");								
										con.startActivity(inn);
										((Activity)con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
						    			// Finishing removes this list, which still shows the
						    			// deleted review, from the back stack.
						    			finish();
									}
									else{
										Toast.makeText(con,jObject.getString("msg"), Toast.LENGTH_SHORT).show();
									}
								}
								else{
									String errortext=con.getResources().getString(R.string.errmsg4);
									Toast.makeText(con,errortext, Toast.LENGTH_SHORT).show(); 
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							  }
							};
							gbl.execute();
						}
						
					}
				});
			}
			else{
				ImageButton shareimg=(ImageButton) layout1.findViewById(R.id.shareimg);
				// gradelist and ratelist must hold numeric strings, or parseInt/parseFloat throws.
				// Each call here replaces sb[ii] and its view in sbzone.
				if(sb[ii]!=null) sbzone.removeView(sb[ii]);
				// The card is built from this row's cover, isbn, grade and rate.
				sb[ii]=new sharebook(con,imgpath[ii],isbnlist[ii],Integer.parseInt(gradelist[ii]),Float.parseFloat(ratelist[ii]));	
				sbzone.addView(sb[ii]); 
				sbzone.invalidate();
				shareimg.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						// The drawing cache must be on for getDrawingCache to return the card's
						// bitmap; the finally block turns it off again.
						sb[ii].setDrawingCacheEnabled(true);
						Bitmap bitmap=sb[ii].getDrawingCache();
						// Every share overwrites the same head.jpg at JPEG quality 100; fbshare
						// receives only the review text through the intent.
						File file=new File(Environment.getExternalStorageDirectory()+"/+book/head.jpg");
						try{
							if(!file.exists()){
								file.createNewFile();
							}	 
							FileOutputStream ostream=new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG,100,ostream);
							ostream.close();
							sb[ii].invalidate();
							Toast.makeText(con, "圖片存檔完成", Toast.LENGTH_SHORT).show();	
							Intent inn=new Intent(con,fbshare.class);
							inn.putExtra("reviewtxt", contentlist[ii]);		
							con.startActivity(inn);
							((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
						catch(Exception e){
							e.printStackTrace();
						}
						finally{
							 sb[ii].setDrawingCacheEnabled(false);
						}
						// The row's pager returns to its first page after each tap, whether or not
						// the save worked.
						myViewPager[ii].setCurrentItem(0);
					}});		
			} 
			
			// mListViews must be set before MyPagerAdapter is constructed, since its field copies
			// the reference at construction; later reassignment leaves earlier rows' adapters
			// untouched.
			mListViews = new ArrayList<View>();  
	        mListViews.add(r1);  
	        mListViews.add(r2);  

	        myAdapter = new MyPagerAdapter();
	        myViewPager[position]=(ViewPager) v.findViewById(R.id.viewpagerLayout);
			myViewPager[position].setAdapter(myAdapter);
			myViewPager[position].setCurrentItem(0);	       
			return v;
		}
	}
	
	/**
	 * Pager adapter with two fixed pages per row: the detail strip and the action page.
	 */
	private class MyPagerAdapter extends PagerAdapter{
        // the row's own pages, taken when the adapter is made for that row
        private final List<View> views = mListViews;  
        public int getCount(){  
            return views.size();  
        }  
        /**
         * Inserts the page at index 0 of the container and returns the view itself as the key,
         * which isViewFromObject compares by identity.
         */
        public Object instantiateItem(View container, int position){  
               
            ((ViewPager) container).addView(views.get(position), 0);  
                 
              return views.get(position);  
        }  
        /**
         * Removes the same view that instantiateItem added for this position.
         */
        public void destroyItem(View container, int position, Object object) {  
            ((ViewPager) container).removeView(views.get(position));  
        }  
        public boolean isViewFromObject(View view, Object object) 
        { 
            return view == object; 
        }  
        public void finishUpdate(View arg0){}  
        public void restoreState(Parcelable arg0, ClassLoader arg1){}  
        /**
         * Returning null means no pager state is saved or restored.
         */
        public Parcelable saveState(){return null;}       
        public void startUpdate(View container){}  
    }  
}
