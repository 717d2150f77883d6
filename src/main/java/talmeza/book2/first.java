/*
 * Entry screen that either forwards a logged-in user or shows a six-page intro with register and
 * login buttons. onCreate reads the newest profile row. When its status is Y, it hides the intro,
 * waits two seconds, and opens Main or ten depending on the category count and the stored test
 * result. Otherwise it clears any open Facebook session and builds the pager. The pager pages, the
 * six radio buttons and the updateTimer runnable all share the page index, so the page count, max
 * and the radio array size must stay equal. Leaving for another screen sets restart, which makes
 * onResume relaunch a fresh copy.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class first extends Activity{
	
	private Context con = this;
	private LayoutInflater mInflater;
	private List<View> mListViews;
	private MyPagerAdapter myAdapter;
	private ViewPager myViewPager;
	private String testres = null;
	private LinearLayout layout1;
	private LinearLayout layout2;
	private LinearLayout layout3;
	private LinearLayout layout4;
	private LinearLayout layout5;
	private LinearLayout layout6;
	/**
	 * One radio button per pager page; onPageSelected indexes this array by page position.
	 */
	private RadioButton[] radio = new RadioButton[6];
	/**
	 * Created along with the activity on the main thread, so updateTimer runs there and can move
	 * the pager.
	 */
	private Handler handler2 = new Handler();
	/**
	 * Number of pages the timer cycles through; it must match the six views added to mListViews.
	 */
	private int max = 6;
	private int donum = 1;
	/**
	 * Set when the profile is active; it skips building the pager and starting the timer.
	 */
	private boolean autologin = false;
	/**
	 * Set once this screen hands off to another one; onResume then replaces this instance with a
	 * new one.
	 */
	private boolean restart = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.first);	         
	         	         
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        
        Button btn1 =(Button) findViewById(R.id.regbtn);
        btn1.setOnClickListener(new View.OnClickListener(){
			   public void onClick(View arg0) {
				   // The timer is stopped before leaving so it does not keep paging a screen that
				   // is no longer shown.
				   restart = true;
				   handler2.removeCallbacks(updateTimer);
				   Intent intent = new Intent(con, login.class);
				   // The type extra tells login whether to show registration or sign-in; the login
				   // button below sends login.
				   intent.putExtra("type", "reg");
				   con.startActivity(intent);
				   ((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			   }
			});
        
        Button btn2 =(Button) findViewById(R.id.loginbtn);
        btn2.setOnClickListener(new View.OnClickListener(){
			   public void onClick(View arg0) {
				   restart = true;
				   handler2.removeCallbacks(updateTimer);
				   Intent intent = new Intent(con, login.class);
				   intent.putExtra("type", "login");
				   con.startActivity(intent);
				   ((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			   }
			});

		Log.d("Product Model: ", Build.MODEL);
		DBHelper DH = new DBHelper(con, 1, 1);
		SQLiteDatabase Sq = DH.getReadableDatabase();
		// Reads only the row with the highest listnum. With no rows at all nothing in this block
		// runs, autologin stays false and the intro is shown.
		Cursor cursor=Sq.rawQuery("select status,testres,listnum from profile order by listnum desc limit ?",new String[]{"1"});
		if (cursor.moveToNext())
		{
		    Log.d("== login activity ===","testres="+cursor.getString(1));
		    Log.d("== login activity ===","listnum="+cursor.getString(2));
		    
			// A missing test result is stored as go, which later sends the user to ten even with
			// ten or more categories.
			if (cursor.getString(1)==null) 
			     testres="go";
			else testres=cursor.getString(1);
			
			// matches needs the whole status to equal Y, so any other value, lower case y
			// included, falls to the else branch.
			if (cursor.getString(0).matches("Y"))
			{
				btn1.setVisibility(View.GONE);
				btn2.setVisibility(View.GONE);
				RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroup1);
			    rg.setVisibility(View.GONE);
			    final LinearLayout load=(LinearLayout) findViewById(R.id.load);
			    load.setVisibility(View.VISIBLE);
				Handler handler = new Handler();
				// The two-second delay keeps the loading view on screen before the next screen is
				// chosen.
				handler.postDelayed(new Runnable() 
				{
		            public void run() 
					{
		        		// A second database helper reads the category relations; the local cursor
		        		// here hides the outer one, which onCreate has already closed by then.
		        		DBHelper DH2 = new DBHelper(con, 2, 2);
		        		SQLiteDatabase Sq2 = DH2.getReadableDatabase();
						Cursor cursor=Sq2.rawQuery("select count(*) from MyCateRelation where cate_id=? ", new String[]{"1"});
						cursor.moveToFirst();
						int count = cursor.getInt(0);
						cursor.close();
						DH2.close();
						
						restart = true;
						// Routing example: count 0 goes to ten; counts 1 to 9 go to ten; count 12
						// with test result go goes to ten; count 12 with any other result goes to
						// Main.
						if (count==0)
						{
							Intent bcintent = new Intent(con, ten.class);
							con.startActivity(bcintent); 	
				        	((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
						else if (count>=10&&!testres.matches("go"))
						{
							Intent bcintent = new Intent(con, Main.class);
							con.startActivity(bcintent);							
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
						else
						{
							Intent bcintent = new Intent(con, ten.class);
							con.startActivity(bcintent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}

		            }
		        }, 2000);
				
				autologin=true;
			}
			else 
			{
				// An inactive profile means no one is logged in, so an open Facebook session is
				// closed and its token cleared before the intro is shown.
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) 
				{
					if (Session.getActiveSession() != null) 
						Session.getActiveSession().closeAndClearTokenInformation();
					Session.setActiveSession(null);
				}
			}
		}
		cursor.close();
		DH.close();
		
		if (!autologin)
		{
	        myAdapter = new MyPagerAdapter();
	        myViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
	        
	        // Adjust pager height on 800px-high displays
	        if(getWindowManager().getDefaultDisplay().getHeight()==800)
	        {
	        	// The pager is set to full width and 200 dp tall; requestLayout applies the
	        	// changed params to the existing view.
	        	ViewGroup.LayoutParams params = myViewPager.getLayoutParams();
		    	params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		    	params.height = function.dpToPx(con, 200);
		    	myViewPager.requestLayout();
	        }
	             	
	        mListViews  = new ArrayList<View>();
	        mInflater = getLayoutInflater();
	        layout1 = new LinearLayout(con);
	        layout2 = new LinearLayout(con);
	        layout3 = new LinearLayout(con);
	        layout4 = new LinearLayout(con);
	        layout5 = new LinearLayout(con);
	        layout6 = new LinearLayout(con);
	        layout1.setOrientation(LinearLayout.VERTICAL);
	        layout2.setOrientation(LinearLayout.VERTICAL);
	        layout3.setOrientation(LinearLayout.VERTICAL);
	        layout4.setOrientation(LinearLayout.VERTICAL);
	        layout5.setOrientation(LinearLayout.VERTICAL);
	        layout6.setOrientation(LinearLayout.VERTICAL);
	        // The first page holds only its picture, with 10 dp side padding; pages two to six get
	        // 20 dp sides, 25 dp top, a picture and a caption.
	        layout1.setPadding(function.dpToPx(con, 10),0, function.dpToPx(con, 10), 0);
	        layout2.setPadding(function.dpToPx(con, 20), function.dpToPx(con, 25), function.dpToPx(con, 20), 0);
	        layout3.setPadding(function.dpToPx(con, 20), function.dpToPx(con, 25), function.dpToPx(con, 20), 0);
	        layout4.setPadding(function.dpToPx(con, 20), function.dpToPx(con, 25), function.dpToPx(con, 20), 0);
	        layout5.setPadding(function.dpToPx(con, 20), function.dpToPx(con, 25), function.dpToPx(con, 20), 0);
	        layout6.setPadding(function.dpToPx(con, 20), function.dpToPx(con, 25), function.dpToPx(con, 20), 0);
	        ImageView bg1 = new ImageView(con);
	    	ImageView bg2 = new ImageView(con);
	    	ImageView bg3 = new ImageView(con);
	    	ImageView bg4 = new ImageView(con);
	    	ImageView bg5 = new ImageView(con);
	    	ImageView bg6 = new ImageView(con);
	    	
	    	Bitmap bm=BitmapFactory.decodeResource(getResources(), R.drawable.first_1); 
	    	BitmapDrawable bd = new BitmapDrawable(getResources(),bm); 
	    	bg1.setBackgroundDrawable(bd);	    	
	    	bm=BitmapFactory.decodeResource(getResources(), R.drawable.first_2); 
	    	BitmapDrawable bd1 = new BitmapDrawable(getResources(),bm); 
	    	bg2.setBackgroundDrawable(bd1);
	    	bm=BitmapFactory.decodeResource(getResources(), R.drawable.first_3); 
	    	BitmapDrawable bd2 = new BitmapDrawable(getResources(),bm); 
	    	bg3.setBackgroundDrawable(bd2);
	    	bm=BitmapFactory.decodeResource(getResources(), R.drawable.first_4); 
	    	BitmapDrawable bd3 = new BitmapDrawable(getResources(),bm); 
	    	bg4.setBackgroundDrawable(bd3);
	    	bm=BitmapFactory.decodeResource(getResources(), R.drawable.first_5); 
	    	BitmapDrawable bd4 = new BitmapDrawable(getResources(),bm); 
	    	bg5.setBackgroundDrawable(bd4);
	    	bm=BitmapFactory.decodeResource(getResources(), R.drawable.first_6); 
	    	BitmapDrawable bd5 = new BitmapDrawable(getResources(),bm); 
	    	bg6.setBackgroundDrawable(bd5);
	    	
	    	// One centered 320 by 240 dp params object is shared by the pictures of pages two to
	    	// six; bg1 keeps the default params.
	    	LinearLayout.LayoutParams imr=new LinearLayout.LayoutParams(
	    		    function.dpToPx(con, 320), function.dpToPx(con, 240)); 
	    	imr.gravity=Gravity.CENTER;
	    	bg2.setLayoutParams(imr);
	    	bg3.setLayoutParams(imr);
	    	bg4.setLayoutParams(imr);
	    	bg5.setLayoutParams(imr);
	    	bg6.setLayoutParams(imr);
	    	
	    	layout1.addView(bg1);
	    	layout2.addView(bg2);
	    	layout3.addView(bg3);
	    	layout4.addView(bg4);
	    	layout5.addView(bg5);
	    	layout6.addView(bg6);    	    	
	    	
	    	TextView firsttext2 = new TextView(con);
	    	TextView firsttext3 = new TextView(con);
	    	TextView firsttext4 = new TextView(con);
	    	TextView firsttext5 = new TextView(con);
	    	TextView firsttext6 = new TextView(con);
	    	firsttext2.setText(R.string.firsttext2);
	    	firsttext3.setText(R.string.firsttext3);
	    	firsttext4.setText(R.string.firsttext4);
	    	firsttext5.setText(R.string.firsttext5);
	    	firsttext6.setText(R.string.firsttext6);
	    	firsttext2.setTextColor(Color.parseColor("#FFFFFF"));
	    	firsttext3.setTextColor(Color.parseColor("#FFFFFF"));
	    	firsttext4.setTextColor(Color.parseColor("#FFFFFF"));
	    	firsttext5.setTextColor(Color.parseColor("#FFFFFF"));
	    	firsttext6.setTextColor(Color.parseColor("#FFFFFF"));
	    	firsttext2.setTextSize(20);
	    	firsttext3.setTextSize(20);
	    	firsttext4.setTextSize(20);
	    	firsttext5.setTextSize(20);
	    	firsttext6.setTextSize(20);
	    	firsttext2.setGravity(Gravity.CENTER);
	    	firsttext3.setGravity(Gravity.CENTER);
	    	firsttext4.setGravity(Gravity.CENTER);
	    	firsttext5.setGravity(Gravity.CENTER);
	    	firsttext6.setGravity(Gravity.CENTER);
	    	
	    	layout2.addView(firsttext2);
	    	layout3.addView(firsttext3);
	    	layout4.addView(firsttext4);
	    	layout5.addView(firsttext5);
	    	layout6.addView(firsttext6);    		    	
	    	
	    	// The order of this list is the page order; its index is the position used by the
	    	// adapter, the radio buttons and the timer.
	    	mListViews.add(layout1); 
	    	mListViews.add(layout2);
	    	mListViews.add(layout3);
	    	mListViews.add(layout4);  
	    	mListViews.add(layout5);
	    	mListViews.add(layout6);   	
	        myViewPager.setAdapter(myAdapter);
	    	   
	        radio[0] = (RadioButton) findViewById(R.id.radio0);
	        radio[1] = (RadioButton) findViewById(R.id.radio1);
	        radio[2] = (RadioButton) findViewById(R.id.radio2);
	        radio[3] = (RadioButton) findViewById(R.id.radio3);
	        radio[4] = (RadioButton) findViewById(R.id.radio4);
	        radio[5] = (RadioButton) findViewById(R.id.radio5);
	        
	        // Each radio button jumps straight to the page with its own index.
	        radio[0].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myViewPager.setCurrentItem(0);
				}
			});
	        radio[1].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myViewPager.setCurrentItem(1);
				}
			});
	        radio[2].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myViewPager.setCurrentItem(2);
				}
			});
	        radio[3].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myViewPager.setCurrentItem(3);
				}
			});
	        radio[4].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myViewPager.setCurrentItem(4);
				}
			});
	        radio[5].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myViewPager.setCurrentItem(5);
				}
			});
	        
	    	myViewPager.setCurrentItem(0); 
	    	myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageSelected(int position) {
					Log.d("k","onPageSelected - "+ position);
					// Keeps the radio group in step whether the page changed by swipe, button or
					// timer; positions run 0 to 5, one per radio button.
					radio[position].setChecked(true);
	 			}
	 			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	 				Log.d("k","onPageScrolled - "+ position);
	 			}
	 			public void onPageScrollStateChanged(int state) {
	 				Log.d("k","onPageScrollStateChanged - "+ state);   				
	 			} 				
	 		}); 
	       	
	    	// Clearing any earlier post before scheduling means only one timer chain runs; the
	    	// first automatic turn comes after 10 s, later ones every 3 s.
	    	handler2.removeCallbacks(updateTimer);
			handler2.postDelayed(updateTimer, 10000);			
		}
	}
	
	/** 
     * Page Adapter class for loading other page  
     */
	
    private class MyPagerAdapter extends PagerAdapter { 
        /**
         * The view leaving the pager is detached but stays in mListViews, so instantiateItem can
         * add it again later.
         */
        public void destroyItem(View container, int position, Object object) {
        		Log.d("k","destroyItem");
   				((ViewPager)container).removeView(mListViews.get(position)); 
    	}
        public void finishUpdate(View container) {
        		Log.d("k","finishUpdate");
        }
        public int getCount() { 
        		Log.d("k","getCount");
           		return mListViews.size(); 
        }
        /**
         * Adds the prebuilt view for the position and returns that view itself as the page key.
         */
        public Object instantiateItem(View container, int position) { 
        		Log.d("k","instantiateItem");
           		((ViewPager)container).addView(mListViews.get(position), 0); 
           		return mListViews.get(position);
        }
        /**
         * Works because instantiateItem uses the page view as its key, so an identity comparison
         * finds it.
         */
        public boolean isViewFromObject(View v, Object object) { 
        		Log.d("k","isViewFromObject");
        		return v==object;
        }
        public void restoreState(Parcelable state, ClassLoader loader) {
                Log.d("k","restoreState");
        }
        /**
         * Returning null means the adapter keeps no state to restore.
         */
        public Parcelable saveState() {
                Log.d("k","saveState");
                return null;
    	}
        public void startUpdate(View container) { 
    			Log.d("k","startUpdate");
        }
	}
    
    
    /**
     * donum is the next page to show. It starts at 1 because page 0 is already visible and cycles
     * 1, 2, 3, 4, 5, 0, 1 and so on. The runnable reschedules itself every 3 s and stops only
     * through removeCallbacks, at the latest when the screen is destroyed.
     */
    private Runnable updateTimer = new Runnable() {
    	public void run() {
    		myViewPager.setCurrentItem(donum);
    		donum++;
            // Example: with donum 5 the pager shows page 5, donum becomes 6, reaches max and wraps
            // to 0 for the next turn.
            if(donum >= max) {
            	donum = 0;
            }
            handler2.postDelayed(updateTimer, 3000);
        }
    };    
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the pager's timer reposts itself; it stops with the screen
        handler2.removeCallbacks(updateTimer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after a hand-off starts a new first and finishes this one, so the profile
        // check and routing in onCreate run again.
        if (restart)
        {
           Intent intent = new Intent(con,first.class);
           con.startActivity(intent); 
           finish();
        }
    }
    
    @Override
    public void onBackPressed(){
    	// Back sends the user to the home screen instead of finishing, so this activity stays in
    	// its task.
    	Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
}
