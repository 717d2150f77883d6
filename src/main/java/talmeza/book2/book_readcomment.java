/*
 * Shows a single book review received through intent extras: book details, reviewer nick and
 * picture, text, date and star rating. onCreate also reads the active profile, hides the
 * add-to-list button when the isbn already has a category link, and builds a two-page ViewPager
 * whose height is copied from the ll layout after its first layout pass. A sharebook view built
 * from the grade and rating goes into the sb zone. The share button on the second page renders
 * that view to a JPEG on external storage and then opens fbshare with the review text.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class book_readcomment extends Activity  {
	private List<View> mListViews;
	private Context con = this;
	private MyPagerAdapter myAdapter;
	private ViewPager myViewPager;
    private LayoutInflater inflater;
	private  String isbn;
	private  String book_name;
	private  String book_author;
	private  String book_publish;
	private  String book_image;
	private  String book_grade;
	private  String nick;
	private  String imgpath;
	private  String id;
	private  String reviewtxt;
	private  String reviewrate;
	private  String reviewtime;
	private  sharebook sb;
	private  LinearLayout sbzone;
	private int uid;
	private String checkcode;
	/**
	 * Starts at 0 and is written only by the layout listener, which fires after onCreate returns,
	 * so the height check in onCreate still sees 0.
	 */
	private int height=0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.book_readcomment);
    DBHelper DH = null;
    Cursor cursor = null;
    
	//get extra
	Intent in = this.getIntent();
	isbn=in.getStringExtra("isbn");
	book_name=in.getStringExtra("book_name");
	book_publish=in.getStringExtra("book_publish");
	book_image=in.getStringExtra("book_image");
	book_author=in.getStringExtra("book_author");
	book_grade=in.getStringExtra("book_grade");
	nick=in.getStringExtra("nick");
	imgpath=in.getStringExtra("imgpath");
	id=in.getStringExtra("id");
	reviewtxt=in.getStringExtra("reviewtxt");
	reviewrate=in.getStringExtra("reviewrate");
	reviewtime=in.getStringExtra("reviewtime");
	//action bar
	ActionBar actionBar = this.getActionBar();
	actionBar.setDisplayUseLogoEnabled(true);
	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	actionBar.setCustomView(R.layout.abs_layout3);
	TextView bartitle = (TextView) findViewById(R.id.bartitle);
	bartitle.setText(R.string.book_title_breview);
	Button topbtn1 = (Button)actionBar.getCustomView().findViewById(R.id.topbtn1);
	topbtn1.setOnClickListener(new View.OnClickListener() {
	@Override
	    public void onClick(View v) {
			onBackPressed();
			overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);                 
	    }		    
	});			

	//username
	DH = new DBHelper(con,1,1);
	// Active profile with the highest listnum; with no such row uid keeps 0 and checkcode stays
	// null.
	cursor=DH.getReadableDatabase().rawQuery("select uid,checkcode from profile where status = 'Y' order by listnum desc limit ?",new String[] {"1"});
	if (cursor.moveToNext()) {	
		uid=cursor.getInt(0);
		checkcode=cursor.getString(1);
    }
	cursor.close();	
	DH.close();
	
    ImageView sbookimage = (ImageView) findViewById(R.id.imageView4);
    if(checkInternet.isOnline(con)){
    	// The cover is fetched only when online and is cached under the isbn.
    	new DownloadImageTask(con,sbookimage,isbn).execute(book_image);
    }
    String bookns="";
    // Titles longer than 14 characters are cut to their first 14, so a 20-character title shows
    // 14; shorter ones are shown whole.
    if(book_name.length()>14){
    	bookns = book_name.substring(0,14);
    }else{
    	bookns = book_name;
    }
	TextView sbookname = (TextView) findViewById(R.id.textView4);
	sbookname.setText(bookns);
	TextView sbookpublish = (TextView) findViewById(R.id.textView5);
	sbookpublish.setText(book_publish);
	TextView sbookauthor = (TextView) findViewById(R.id.textView6);
	sbookauthor.setText(book_author);		
	
	//addlist button
	Button saddlistbtn = (Button) findViewById(R.id.button7);
	//if addlist already
	DBHelper DH2 = new DBHelper(this,2,2);
    // Any link row for the isbn means the book is already in a list: the button becomes invisible
    // but keeps its space. Otherwise a tap opens booklist with the isbn and finishes this screen.
    cursor = DH2.getReadableDatabase().rawQuery("select cate_id from MyCateRelation where isbn=?",new String[] { isbn });				
	if (!cursor.moveToNext()) {		
		//addlist button
		saddlistbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent in = new Intent(con, booklist.class);
				in.putExtra("isbn",isbn);
				con.startActivity(in);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
				finish();
			}				   
		});				    
	}else{
		 saddlistbtn.setVisibility(android.view.View.INVISIBLE);
	}	
	cursor.close();	
	DH2.close();	
    
	ImageView img = (ImageView) findViewById(R.id.imageView1);
	// A picture file named after the review id in the +book folder on external storage takes
	// priority; otherwise it is downloaded, and cached under the id, only when imgpath is
	// non-empty and starts with http.
	File bookimg = new File(Environment.getExternalStorageDirectory()+"/+book/"+id+".jpg");
	String bookimgpath = Environment.getExternalStorageDirectory()+"/+book/"+id+".jpg";
	if(bookimg.exists()){
	   Bitmap imgbm = BitmapFactory.decodeFile(bookimgpath);
	   img.setImageBitmap(imgbm); 
	}else if((!imgpath.matches(""))&&(imgpath.substring(0,4).matches("http"))){
		new DownloadImageTask(con,img,id).execute(imgpath);
	}
	TextView name = (TextView) findViewById(R.id.textView1);
	name.setText(nick);
	
	TextView txt = (TextView) findViewById(R.id.textView2);
	txt.setText(reviewtxt);
	
	TextView datepas = (TextView) findViewById(R.id.textView3);
	datepas.setText(reviewtime);
	
	RatingBar rb =(RatingBar)findViewById(R.id.ratingBar1); 
	// reviewrate must parse as a float here and again for the sharebook view below.
	rb.setRating(Float.parseFloat(reviewrate));
	
	// First page: a right-aligned container holding an empty strip 120 dp wide.
	LinearLayout r1 = new LinearLayout(con);
	r1.setGravity(Gravity.RIGHT);		
	LinearLayout book_link = new LinearLayout(con);
	LinearLayout.LayoutParams book_linkr = new LinearLayout.LayoutParams(function.dpToPx(con,120), LinearLayout.LayoutParams.MATCH_PARENT);
	book_link.setLayoutParams(book_linkr);
	r1.addView(book_link);
  
	//for other page
    LinearLayout r2 = new LinearLayout(con);
    r2.setGravity(Gravity.CENTER_VERTICAL);
    r2.setBackgroundColor(Color.parseColor("#676f79"));
    inflater = LayoutInflater.from(con);
    View layout1 = inflater.inflate(R.layout.r5,null);
    r2.addView(layout1);
        
	final LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
	// Runs on every layout pass but acts only on the first: it copies ll's measured height to the
	// pager and sets the adapter again so the pages take that size. The listener stays registered;
	// later passes return at once.
	ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		boolean bIsFirstCall = true; 

		@Override
		public void onGlobalLayout() { 
			if(bIsFirstCall) { 
		         bIsFirstCall = false; 
		         Log.d("ll h", " : "+String.valueOf(ll.getMeasuredHeight()));
		         height=ll.getMeasuredHeight();
		         myViewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height));
		     	 //set adapter
		         myViewPager.setAdapter(myAdapter);
		         myViewPager.setCurrentItem(0);		         
		    } 

		} 
	});
    
	
	// The page list, adapter and pager field are assigned here, still inside onCreate, so they
	// exist before the listener's first call.
	mListViews = new ArrayList<View>();    
	mListViews.add(r1); 
	mListViews.add(r2); 
	myAdapter = new MyPagerAdapter();
	myViewPager = (ViewPager)findViewById(R.id.viewpagerLayout);	
	if(height>0){
        myViewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height)); 
        Log.d("h", " : "+String.valueOf(height));
	}
	//set adapter
	myViewPager.setAdapter(myAdapter);
	myViewPager.setCurrentItem(0);    
    
	sbzone = (LinearLayout) findViewById(R.id.sb);
	// book_grade must parse as an int and reviewrate as a float; other text throws
	// NumberFormatException and aborts onCreate.
	sb = new sharebook(con,"",isbn,Integer.parseInt(book_grade),Float.parseFloat(reviewrate));    
	sbzone.addView(sb);
	sbzone.invalidate();	
    
    
    ImageButton shareimg = (ImageButton)layout1.findViewById(R.id.fbbtn);
	shareimg.setOnClickListener(new View.OnClickListener(){
	  public void onClick(View view) {						 
		  // The drawing cache yields a bitmap of the view as currently drawn; it is disabled in
		  // finally so the cache is released whether or not saving succeeds.
		  sb.setDrawingCacheEnabled(true);
		  Bitmap bitmap = sb.getDrawingCache();     
		  // 指定圖片儲存路徑
	      File file = new File(Environment.getExternalStorageDirectory()+"/+book/head.jpg");
	      try {
	        // createNewFile throws when the +book directory is missing; the catch below only
	        // prints the trace, so no toast appears and fbshare is not opened.
	        if (!file.exists()) {
	          file.createNewFile();
	        }
	        FileOutputStream ostream = new FileOutputStream(file);
	        // Quality 100; the stream truncates the file, so each share replaces the previous
	        // head.jpg.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
	        ostream.close();
	        sb.invalidate();
	        Toast.makeText(con,"圖片存檔完成", Toast.LENGTH_SHORT).show();	 
	        
			Intent in = new Intent(con, fbshare.class);
			in.putExtra("reviewtxt",reviewtxt);
			con.startActivity(in);
			((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);	 	        	        
	      } catch (Exception e) { 
	        e.printStackTrace();
	      }finally{
	    	  sb.setDrawingCacheEnabled(false);
	      }						 
	  }
	});		   	
    
  }
  
  //Adapter
  private class MyPagerAdapter extends PagerAdapter { 
    @Override 
    public void destroyItem(View container, int position, Object object) { 
       ((ViewPager)container).removeView(mListViews.get(position)); 
    } 
     
    @Override 
    public void finishUpdate(View container) { 
    } 
     
    @Override 
    public int getCount() { 
       return mListViews.size(); 
    } 

    /**
     * Pages are the fixed views in mListViews: the page view is added at child index 0 and
     * returned as its own key, isViewFromObject matches keys by identity, and destroyItem removes
     * that same view.
     */
    @Override 
    public Object instantiateItem(View container, int position) { 
    	((ViewPager)container).addView(mListViews.get(position), 0); 
        return mListViews.get(position); 
    } 

    @Override 
    public boolean isViewFromObject(View view, Object object) { 
       return view == object; 
    } 

    @Override 
    public void restoreState(Parcelable state, ClassLoader loader) {            
    } 

    /**
     * Returning null means no page state is saved across recreation, and restoreState ignores
     * whatever it receives.
     */
    @Override 
    public Parcelable saveState() { 
       return null; 
    } 

    @Override 
    public void startUpdate(View container) { 
    } 		
  }          
    
}
