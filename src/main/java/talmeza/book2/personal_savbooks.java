/*
 * Reads a JSON book list from the launching intent into nine parallel string arrays, then shows
 * one list row per book through MyAdapter. Each row draws a grade view, a rating, a cover image
 * and text fields, and holds a two-page ViewPager. The first page opens the book's details. The
 * second page offers edit and delete buttons, or a share image when the intent extra "my" is "N".
 * A scroll listener scrolls the parent activity's scroll view as the list moves. Deleting a book
 * updates the local database, may upload it, and drops the book from every array before the list
 * is redrawn.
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
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class personal_savbooks extends Activity {
	
	/**
	 * Parallel arrays: index i in each one describes the same book. onCreate builds them, and a
	 * delete shrinks all nine together through drop.
	 */
	private String[] imgpath,authorlist,gradelist,ratelist,bnamelist,publishlist,isbnlist,readerlist,reviewlist;
	private ListView lv;
	private LinearLayout sbzone,sinfo;
	/**
	 * Per-row share views, indexed by list position; getView indexes sb, img and myViewPager by
	 * row position, so onCreate sizes them to the book count.
	 */
	private sharebook[] sb;
	private ImageView[] img;	
	private VerticalScrollview myScroll;

    /**
     * Pages for the row that getView is building. Each getView call replaces this list, and the
     * MyPagerAdapter made right after it keeps that list.
     */
    private List<View> mListViews;
    private ViewPager[] myViewPager;
    private MyAdapter Adapter;
  
    private String book_string;
	private Context con = this;
	/**
	 * First visible list position and that row's top offset at the last scroll-state change; the
	 * next change compares against them to tell which way the list moved.
	 */
	private int mPosition = 0, mOffset = 0;
	/**
	 * True unless the intent extra "my" is "N"; it picks the edit/delete page or the share page
	 * for each row.
	 */
	private boolean my =true;
	
	/**
	 * Static so the click that opens a book can show it, and onResume can dismiss it when this
	 * screen returns.
	 */
	private static ProgressDialog dialog;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_savbooks);
        
        Log.d("== personal ===","2");
        
        lv=(ListView)findViewById(R.id.listView1);
   
		//-----get book list-------------------------------
        Intent in = this.getIntent();
        // The extra holds the server reply, whose "maindata" member lists the books.
        if(in.getStringExtra("book_string")!=null){book_string = in.getStringExtra("book_string");}      
        if(in.getStringExtra("my")!=null){
        	Log.d("== personal my ===",in.getStringExtra("my"));
        	// matches needs the whole string to be "N", so a value such as "No" leaves my true.
        	if(in.getStringExtra("my").matches("N")){
        		my=false;
        	}
        }       
        ArrayList<String> imgp = new ArrayList<String>();
        ArrayList<String> isbnl = new ArrayList<String>();
        ArrayList<String> bname = new ArrayList<String>();
        ArrayList<String> author = new ArrayList<String>();
        ArrayList<String> publish = new ArrayList<String>();
        ArrayList<String> grade = new ArrayList<String>();
        ArrayList<String> rate = new ArrayList<String>();
        ArrayList<String> reader = new ArrayList<String>();
        ArrayList<String> review = new ArrayList<String>();
        
		try{
			if(function.isJson(book_string)){				
		        JSONObject jObject = new JSONObject(book_string);
		        // These values are never used, but a reply missing "suc" or "msg" throws here and
		        // skips the whole list.
		        jObject.getString("suc");
		        jObject.getString("msg");
		        
		        String maindata = jObject.getString("maindata");
		        	        
		        JSONObject jo =  new JSONObject(maindata); 
		        // Entries are keyed "c0", "c1", … up to length-1; for 3 keys the loop reads c0, c1
		        // and c2. A missing key throws, and the books already added are kept.
		        for(int i=0;i<jo.length();i++){		        	
		        	String js = jo.getString("c"+i);
		        	Log.d("== personal3 js ===",js);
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
		        }			
			}
		}catch (JSONException e) {e.printStackTrace();}  
		
        // Each array length equals the number of books parsed, which getCount then reports.
        imgpath = imgp.toArray(new String[imgp.size()]);
        isbnlist = isbnl.toArray(new String[isbnl.size()]);
		bnamelist = bname.toArray(new String[bname.size()]);
		gradelist = grade.toArray(new String[grade.size()]);
		ratelist = rate.toArray(new String[rate.size()]);
		authorlist = author.toArray(new String[author.size()]);
		publishlist = publish.toArray(new String[publish.size()]);
		readerlist = reader.toArray(new String[reader.size()]);
		reviewlist = review.toArray(new String[review.size()]);
		//---------------------------------------
   
		myViewPager = new ViewPager[bnamelist.length];           
		Adapter = new MyAdapter(this);		
		lv.setAdapter(Adapter);
		
	    // Both views are looked up in the parent activity's layout, so this screen must run inside
	    // that parent. The outer scroll view starts scrolled to its bottom.
	    myScroll = (VerticalScrollview) this.getParent().findViewById(R.id.scrollView1);
	    myScroll.fullScroll(View.FOCUS_DOWN);		
	    
	    sinfo = (LinearLayout) this.getParent().findViewById(R.id.sinfo);
	
	    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            int position;
	            int offset;
	            position = lv.getFirstVisiblePosition();
	            View v = lv.getChildAt(0);
	            offset = (v == null) ? 0 : v.getTop();

	            // Example: previous (5, -20), now (4, -60) takes this branch and scrolls the outer
	            // view down. Previous (0, -40), now (0, 0) fails it because -40 < 0, so the else
	            // branch scrolls the outer view back up.
	            if (mPosition >= position && (mPosition != position || mOffset >= offset)) {
	            	// post queues the scroll on the view's message queue rather than running it
	            	// inside the scroll callback.
	            	myScroll.post(new Runnable()
		            {
		                    @Override
		                    public void run()
		                    {
		            			Log.d("== personal ===","go top");
		                            myScroll.fullScroll(View.FOCUS_DOWN);
		                    }
		            });	
	            } else if (position == 0 && offset == 0 ) {
	            	Log.d("== personal ===","top");
	            	myScroll.post(new Runnable()
		            {
		                    @Override
		                    public void run()
		                    {
		                            Log.d("== personal ===","go top");
		                            myScroll.fullScroll(View.FOCUS_UP);
		                    }
		            });	
	            }
	            // Saved for the comparison on the next scroll-state change.
	            mPosition = position;
	            mOffset = offset;
	        }
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {   
	        }
	    });		
	    
	    //----share image-----------
        sb = new sharebook[bnamelist.length];
        sbzone = (LinearLayout) findViewById(R.id.sb);
        img = new ImageView[bnamelist.length];
        //--------------------------
	} 

	  @Override
	    public void onResume()
	    {
	        super.onResume();
	 
	        // Closes the "Loading..." dialog that a row click showed before opening the book
	        // screen.
	        if(dialog!=null && dialog.isShowing())
	        {
	            dialog.dismiss();
	        }
	    }
		@Override
		protected void onPause()
		{
		    super.onPause();    

		    Log.d("ps","onpause");
		}	
	  
    /**
     * Any fling, whatever its direction or speed, advances the flipper to its next child with the
     * right-to-left animations; the other callbacks only log or return false.
     */
    class GestureCallBack implements GestureDetector.OnGestureListener {
    	
        ViewFlipper flipper;
 
        public GestureCallBack(ViewFlipper fli) {
            flipper = fli;
        }
 
 
        @Override
        public boolean onDown(MotionEvent arg0) {
            return false;
        }
 
        @Override
        public boolean onFling(MotionEvent arg0, MotionEvent arg1,
                float velocityX, float velocityY) {
        	Log.d("== personal ===", "fling");
             
            System.out.println("fling");
             
            Animation animationRo = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.filp_r2lo);
            Animation animationRi = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.filp_r2li);
            flipper.setInAnimation(animationRi);
            flipper.setOutAnimation(animationRo);
            flipper.showNext();
            return true;
        }
 
        @Override
        public void onLongPress(MotionEvent arg0) {
        }
 
        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
                float arg2, float arg3) {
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
	 * ListView adapter
	 */
	private class MyAdapter extends BaseAdapter {
		private  LayoutInflater inflater;
		private MyPagerAdapter myAdapter;
		private float downX,downY,upX,upY;
		private Context context;
		
		
		private class Item {
			final String name;
			Item(String name) {
				this.name = name;
			}			
		}
		private List<Item> items = new ArrayList<Item>();
		
		public MyAdapter(Context c) {
			inflater = LayoutInflater.from(c);
			context= c;
		}
		public int getCount() {
			// Reads the current array, so after a delete runs drop the list reports one row fewer.
			return bnamelist.length;
		}

		/**
		 * Returns the position itself, not book data.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * A fresh row is inflated on every call and convertView is ignored, so the row's widgets,
		 * pager pages and share view are rebuilt each time a row is shown.
		 */
		public View getView(int position, View convertView, ViewGroup parent) { 

	        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.personal_savbooks_item, parent, false);
            // The grade string must be an integer, or Integer.valueOf throws
            // NumberFormatException.
            DrawView grade = new DrawView(con, Integer.valueOf(gradelist[position]), 65, 80, 20, 30, 110, 30,115,75);
            grade.setMinimumHeight(300);
            grade.setMinimumWidth(100);            
            
            grade.invalidate();
            FrameLayout gradeLinearLayout = (FrameLayout) v.findViewById(R.id.gradeLinearLayout);
            gradeLinearLayout.removeAllViews();
            gradeLinearLayout.addView(grade);	        
            
            RatingBar rb = (RatingBar) v.findViewById(R.id.ratingBar1);
            // The rate string is parsed as a float; for example "3.5" shows three and a half
            // stars.
            rb.setRating(Float.parseFloat(ratelist[position]));
            	            
            img[position] = (ImageView) v.findViewById(R.id.imageView1);
            // The cached cover is "<external storage>/+book/<isbn>.jpg". If it is missing, a
            // download starts only when the stored path begins with "http"; otherwise the layout's
            // default image stays.
            File bookimg = new File (Environment.getExternalStorageDirectory()+"/+book/"+isbnlist[position]+".jpg");
            String bookimgpath =Environment.getExternalStorageDirectory()+"/+book/"+isbnlist[position]+".jpg";
            if(bookimg.exists()){
            	Bitmap imgbm = BitmapFactory.decodeFile(bookimgpath,function.getBitmapOptions(3));     	
            	img[position].setImageBitmap(imgbm);  
            }else{
            	if(imgpath[position].startsWith("http")){ 
	            	new DownloadImageTask(context,img[position],isbnlist[position]).execute(imgpath[position]);
            	}
            }
            	           
            // Final copies such as isbn, i and ii let the click listeners below read this row's
            // values after getView returns; they keep the position the row had when it was built.
            final String isbn = isbnlist[position];
            
            TextView bname = (TextView) v.findViewById(R.id.textView1);
            bname.setText(bnamelist[position]);
            TextView publish = (TextView) v.findViewById(R.id.textView2);
            publish.setText(publishlist[position]);
            TextView author = (TextView) v.findViewById(R.id.textView3);   	
            author.setText(authorlist[position]);
      
            TextView breader = (TextView) v.findViewById(R.id.textView4);            
            breader.setText(readerlist[position]);
            TextView breview = (TextView) v.findViewById(R.id.textView5);
            breview.setText(reviewlist[position]);           
            
            final int i = position;
            // pages shown in the row's ViewPager
			final LinearLayout r1= new LinearLayout(context);
			LinearLayout book_link = new LinearLayout(context);
            // The link area is 120 dp wide and as tall as the page.
            LinearLayout.LayoutParams book_linkr = 
            		new LinearLayout.LayoutParams(
            				function.dpToPx(context, 120),
            				LinearLayout.LayoutParams.MATCH_PARENT);
            book_link.setLayoutParams(book_linkr);
            book_link.setOnClickListener(new LinearLayout.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The dialog stays up until this activity's onResume dismisses it.
					dialog = ProgressDialog.show(con, "", "Loading...", true);
					
					Intent intent = new Intent(con,book.class);
					intent.putExtra("isbn", isbn);		
			        con.startActivity(intent);  
			        ((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);					
				}			
            });
            r1.addView(book_link);
            
		    LinearLayout r2 = new LinearLayout(context);
		    r2.setGravity(Gravity.CENTER_VERTICAL);
		    final View layout1;

		    // With my set, layout r2 carries edit and delete images; otherwise layout r3 carries
		    // the share button, centred.
		    if(my){           
		        layout1= inflater.inflate(R.layout.r2, null);
		    }
		    else{
		    	layout1= inflater.inflate(R.layout.r3, null);
		    	r2.setGravity(Gravity.CENTER);
		    }
	        r2.addView(layout1);
	        final int ii=i;
	        
	        if(my){
		        ImageView editb = (ImageView) layout1.findViewById(R.id.imageView3);
		        editb.setOnClickListener(new LinearLayout.OnClickListener(){
		
					@Override
					public void onClick(View v) {
						// Hands the book's isbn, image path, name, author and publisher to
						// book_manage.
						Intent intent = new Intent(con,book_manage.class);
						
						intent.putExtra("isbn", isbn);
						intent.putExtra("book_image", imgpath[ii]);
						intent.putExtra("book_name", bnamelist[ii]);
						intent.putExtra("book_author", authorlist[ii]);
						intent.putExtra("book_publish", publishlist[ii]);	
				        con.startActivity(intent);  
				        ((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);							
					} 					
	        	});	
		        ImageView deleteb = (ImageView) layout1.findViewById(R.id.imageView2);
		        deleteb.setOnClickListener(new LinearLayout.OnClickListener(){
				
					@Override
					public void onClick(View v) {
						// Removes every MyCateRelation row for this isbn, then records a "D" entry
						// in ModifyLog, stamped with the current time in milliseconds.
						DBHelper DH2 = new DBHelper(con, 2, 2);
						SQLiteDatabase db = DH2.getWritableDatabase();
						db.delete("MyCateRelation", "isbn=?", new String[]{isbn});

						ContentValues values = new ContentValues();
						String date =String.valueOf(System.currentTimeMillis());					
						values.put("table_name", "MyCateRelation");
						values.put("time",date); 
						values.put("act","D");
						db.insert("ModifyLog", null, values);	
						DH2.close();
						DBHelper DH = new DBHelper(con, 1, 1);
						
						String uploadFile = con.getDatabasePath("MyBook.db").getPath();
						String actionUrl = "https://books.example/app/dbupload.php";
						
						SQLiteDatabase db2 = DH.getReadableDatabase(); 
						// Picks the active profile (status 'Y') with the highest listnum. Its
						// fbuid, email and checkcode go to the uploader, which runs only if a
						// profile exists and MyBook.db is on disk.
						Cursor cursor = db2.rawQuery("select fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?", new String[]{"1"});
						
						if(cursor.moveToNext()){								
							File f = new File(uploadFile);
							if(f.exists()){
								uploaddb uploader = new uploaddb(con,uploadFile,cursor.getString(0),cursor.getString(1),cursor.getString(2));
								uploader.execute(actionUrl);
							}							
						}
						cursor.close();
						DH.close();
						
						// the deleted book's row leaves the arrays behind the list
						imgpath=drop(imgpath,ii); authorlist=drop(authorlist,ii); gradelist=drop(gradelist,ii);
						ratelist=drop(ratelist,ii); bnamelist=drop(bnamelist,ii); publishlist=drop(publishlist,ii);
						isbnlist=drop(isbnlist,ii); readerlist=drop(readerlist,ii); reviewlist=drop(reviewlist,ii);
						Toast.makeText(personal_savbooks.this, R.string.book_manage_del_succ, Toast.LENGTH_SHORT).show();
						Adapter.notifyDataSetChanged();
					} 					
		        });			        
	        }else{
	        	ImageButton shareimg = (ImageButton)layout1.findViewById(R.id.shareimg);           
	        	// Removes any share view this row added earlier, so sbzone holds at most one per
	        	// row index.
	        	if(sb[ii]!=null) sbzone.removeView(sb[ii]);
	        	// The share view is built from this book's image path, isbn, integer grade and
	        	// float rate.
	        	sb[ii] = new sharebook(con,imgpath[ii],isbnlist[ii],Integer.parseInt(gradelist[ii]),Float.parseFloat(ratelist[ii]));
	            sbzone.addView(sb[ii]);
	            sbzone.invalidate();
	            
	            shareimg.setOnClickListener(new ImageButton.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View view) {		
	                    
	    	            // The drawing cache gives a bitmap of the share view. It is written to
	    	            // "+book/head.jpg" at JPEG quality 100, then fbshare starts. Any exception
	    	            // is only printed and skips the share screen, and finally turns the cache
	    	            // off in every case.
	    	            sb[ii].setDrawingCacheEnabled(true);
	    	            Bitmap bitmap = sb[ii].getDrawingCache();
	                        File file = new File(Environment.getExternalStorageDirectory() + "/+book/"+ "head.jpg");
	                        try {
	                                if (!file.exists()) {

	                                        file.createNewFile();
	                                }
	                                FileOutputStream ostream = new FileOutputStream(file);
	                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
	                                ostream.close();                                
	                                sb[ii].invalidate();
	                                Toast.makeText(con, "\u5716\u7247\u5b58\u6a94\u5b8c\u6210", Toast.LENGTH_SHORT).show();
	    			                Intent intent = new Intent(con,fbshare.class);			        
	    			                con.startActivity(intent);  
	    			                ((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
	                        } catch (Exception e) {
	                                e.printStackTrace();
	                        } finally {
	                        		sb[ii].setDrawingCacheEnabled(false);
	                        }
	    			    // Returns this row's pager to its first page after the share click.
	    			    myViewPager[ii].setCurrentItem(0);
	    			}
		    	});	            
	        }

	        // mListViews must be filled before the MyPagerAdapter is made, because the adapter
	        // captures the list at construction.
	        mListViews = new ArrayList<View>();
		    mListViews.add(r1);
		    mListViews.add(r2);
	        myAdapter = new MyPagerAdapter();
	        
        	// Each row's pager is stored by position so the share click can reset it.
        	myViewPager[position] = (ViewPager) v.findViewById(R.id.viewpagerLayout);  
        	myViewPager[position].setAdapter(myAdapter); 
        	myViewPager[position].setCurrentItem(0);
		    
		return v; 
		
		}

	}
	  /**
     * PagerAdapter
     */
	private class MyPagerAdapter extends PagerAdapter {
        // the row's own pages, taken when the adapter is made for that row
        private final List<View> views = mListViews;  
        /**
         * views is taken from mListViews when the adapter is made, so each row's adapter keeps its
         * own two pages even though later getView calls replace mListViews.
         */
        public MyPagerAdapter() {  
        }  
        
        @Override
        public int getCount() {  
            return views.size();

        }  

        /**
         * Adds the page at child index 0 and returns the view itself as the page key, which
         * isViewFromObject then matches by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {  
            ((ViewPager) container).addView(views.get(position), 0); 
            return views.get(position);  
        }  

        @Override
        public void destroyItem(View container, int position, Object object) {  
            ((ViewPager) container).removeView(views.get(position));  

        }  

        @Override
        public boolean isViewFromObject(View view, Object object) {  
            return view == (object);  
        }  

        @Override
        public void startUpdate(View arg0) {}  

        @Override
        public void finishUpdate(View arg0) {}  

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}  

        @Override
        public Parcelable saveState() {  
            return null;  
        }     
	}	
	

	/** A copy of the list without the row at i. */
	private static String[] drop(String[] list, int i) {
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before remove.
		// remove(int) removes by index and throws IndexOutOfBoundsException if i is out of range.
		ArrayList<String> rest = new ArrayList<String>(java.util.Arrays.asList(list));
		rest.remove(i);
		return rest.toArray(new String[rest.size()]);
	}
}
