/*
 * Shows a user's profile page as a tab activity: the profile named by the "uid" extra, or the
 * locally stored active profile when no extra is given. onCreate wires the navigation buttons and
 * header views, then starts loadpersonal. Its background step reads the active profile from the
 * local database and fetches reviews, user data and lists from the server. When no active profile
 * row exists, it refreshes cached book counters in MyBookList instead. Its completion calls
 * personaldata to fill the header, set the follow buttons and build three content tabs. The
 * fetched strings and counts travel between these steps in shared fields, so personaldata must
 * only run after the background work.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import talmeza.book2.VerticalScrollview.ScrollViewListener;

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

public class personal extends TabActivity{
	private Context con = this;
	private Intent in;
	private Intent bcintent;
	private VerticalScrollview myScroll;
	private LinearLayout sinfo;
	private TextView uname;
	private TextView suname;
	private TabHost tabHost;
	/**
	 * Index of the tab shown before the latest change; the tab listener compares the new index
	 * with it to choose the slide direction, then stores the new index.
	 */
	private int currentTab;
	private ImageView uimg;
	private ImageView suimg;
	/**
	 * Picture URL: the stored image path with "?type=large" appended when read locally, or the
	 * server's "img" value when muid is non-zero; passed to the comment tab.
	 */
	private String img;
	private String nick;
	private Button follow;
	private Button hasfollow;
	private Button sfollow;
	private Button shasfollow;
	private String follower;
	private String following;
	/**
	 * Set from the user data reply. personaldata shows only the hasfollow pair for exactly "S" and
	 * only the follow pair for exactly "X"; any other value or null leaves both pairs visible.
	 */
	private String followstate;
	/**
	 * Raw server replies, kept unparsed and handed to the matching tab by addNewTab; they stay
	 * null offline or when the branch that fetches them is skipped.
	 */
	private String book_string;
	private String cate_string;
	private String review_string;
	/**
	 * Read from the active profile row on every load, whether or not uid came from the intent, and
	 * sent as "cc" with each follow request.
	 */
	private String checkcode;
	private String fbuid;
	private String email;
	/**
	 * ISBNs collected from the review reply; its length becomes count3.
	 */
	private String[] isbnlist;
	private String[] cate_id;
	private String[] isbnlist2;
	private int pf_listnum;
	private boolean turnright=true;
	/**
	 * Id of the profile being shown: from the "uid" extra, otherwise from the active profile row,
	 * and 0 until either is found.
	 */
	private int uid = 0;
	/**
	 * Id from the active profile row, staying 0 when no row has status 'Y'; muid == uid marks the
	 * page as the viewer's own, which hides follow buttons and sends "my" = "Y" to the tabs.
	 */
	private int muid = 0;
	/**
	 * Numbers shown in the three tab labels: count from MyCate rows or the server's catenum,
	 * count2 from distinct ISBNs or booknum, count3 from the number of reviews parsed.
	 */
	private int count = 0;
	private int count2 = 0;
	private int count3 = 0;
	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal);
		if(function.isSmartphoneOrTablet(this)){
			System.out.println("rs:手機");
		}else{
			System.out.println("rs:平板");
		}  
        in = getIntent();
        // Integer.valueOf throws NumberFormatException on a non-numeric extra, so the extra must
        // be a decimal id; without it uid stays 0 and loadpersonal takes the id from the active
        // profile.
        if(((in.getStringExtra("uid")!=null))){
			this.uid = Integer.valueOf(in.getStringExtra("uid"));
		}
        // Screen size is read only for the log line below.
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;
		System.out.println("寬:"+vWidth+", 長:"+vHeight);
        // The custom action bar view replaces the default title; topbtn1 inside it acts as the
        // back button.
        ActionBar actionBar=getActionBar();
	    actionBar.setDisplayUseLogoEnabled(true);
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		TextView bartitle=(TextView)findViewById(R.id.bartitle); 
		bartitle.setText(R.string.book_title_personal);
		Button topbtn1 = (Button) actionBar.getCustomView().findViewById(R.id.topbtn1);
		topbtn1.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View arg0){
        		// onBackPressed applies this same transition and flag change itself.
        		onBackPressed();
    	        overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);		        		
        	    turnright = false;
			}	        	
		});
		Button addbtn = (Button) findViewById(R.id.button2);
		LinearLayout addLL = (LinearLayout) findViewById(R.id.addLL);
		addLL.setVisibility(View.GONE);
		addbtn.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View arg0){
        		Intent intent = new Intent(con,camerabarcode.class);
				intent.putExtra("from","book");
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}	        	
		});
		// Both this button and addbtn open camerabarcode with from=book; the r2l transitions mark
		// forward navigation and l2r marks going back.
		Button barcodebtn = (Button) findViewById(R.id.button5);
		barcodebtn.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View arg0){
        		Intent intent = new Intent(personal.this,camerabarcode.class);
				intent.putExtra("from","book");
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}	        	
		});
		Button keyboardbtn = (Button) findViewById(R.id.button4);
		keyboardbtn.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View arg0){
        		bcintent = new Intent(personal.this,keyboard.class);
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}	        	
		});
		// Main is opened and this activity finished, so going back from Main does not return here.
		Button mainbtn = (Button) findViewById(R.id.button1);
		mainbtn.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View arg0){
        		bcintent = new Intent(personal.this,Main.class);
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
				finish();
			}	        	
		});
		Button personalbtn = (Button) findViewById(R.id.button3);
		personalbtn.setBackgroundResource(R.drawable.function_my_fbk);
		// Both the fans and follow zones open personal_fans with the list type in "ty", the shown
		// profile in "u" and the viewer in "m"; when muid is 0 the shown id doubles as viewer,
		// e.g. uid 12 and muid 0 send u=12, m=12.
		LinearLayout fanszone=(LinearLayout)findViewById(R.id.fanszone);
		fanszone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				bcintent = new Intent(personal.this,personal_fans.class); 
				bcintent.putExtra("ty","fans");
				bcintent.putExtra("u",String.valueOf(uid));
				if(muid == 0){
					bcintent.putExtra("m",String.valueOf(uid));
				}else{
					bcintent.putExtra("m",String.valueOf(muid));
				}
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
		LinearLayout followzone=(LinearLayout)findViewById(R.id.followzone);
		followzone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				bcintent = new Intent(personal.this,personal_fans.class); 
				bcintent.putExtra("ty","follow");
				bcintent.putExtra("u",String.valueOf(uid));
				if(muid == 0){
					bcintent.putExtra("m",String.valueOf(uid));
				}else{
					bcintent.putExtra("m",String.valueOf(muid));
				}
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
		Button test = (Button) findViewById(R.id.button6);
		test.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				// ten_result gets uid as an int extra, unlike the string extras used for
				// personal_fans.
				bcintent = new Intent(personal.this,ten_result.class); 
				bcintent.putExtra("person", uid);
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
		Button qrcode = (Button) findViewById(R.id.button7);
		qrcode.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				bcintent = new Intent(personal.this,qrcode.class); 
				bcintent.putExtra("uid", uid);
				// nick comes from loadpersonal, so its value depends on the load having finished.
				bcintent.putExtra("uname", nick);
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
        uname=(TextView)findViewById(R.id.textView1);
        uimg=(ImageView)findViewById(R.id.imageView1);        
        suname=(TextView)findViewById(R.id.textView8);
        suimg=(ImageView)findViewById(R.id.imageView2);    
        follow=(Button)findViewById(R.id.follow);
        hasfollow=(Button)findViewById(R.id.hasfollow); 
        sfollow=(Button)findViewById(R.id.follows);
        shasfollow=(Button)findViewById(R.id.hasfollows);        
		// loadpersonal runs its database and network work off the UI thread and calls personaldata
		// when done; tabHost is assigned inside it, so every use of tabHost depends on that step
		// having run.
		new loadpersonal().execute();
		myScroll = (VerticalScrollview) findViewById(R.id.scrollView1);
		sinfo = (LinearLayout) findViewById(R.id.sinfo);
		
		//=========================加入滾動事件=========================================//
		
				myScroll.setScrollViewListener(new ScrollViewListener() {
							
							@Override
							public void onScrollChanged(VerticalScrollview scrollView,
									int x, int y, int oldx, int oldy) {
								scrollView.getChildAt(scrollView.getChildCount()-1);
								  // Only the scroll offset decides the header; diff and the sizes
								  // are computed for logging.
								  int diff = scrollView.getHeight()+scrollView.getScrollY();
								  Log.d("== per ===","diff: "+diff);
								  Log.d("== per ===","hight: " + scrollView.getHeight());
								  Log.d("== book activity ===",
											"getHeight: " + scrollView.getHeight()
											+ " getScrollY: "
											+ scrollView.getScrollY()+" getScrollY dp: "+ function.pxToDp(con, scrollView.getScrollY()));
								  // show the compact header once scrolled past 80dp
								  if(function.pxToDp(con, scrollView.getScrollY()) > 80){
									  sinfo.setVisibility(View.VISIBLE);
								  }else{
									  sinfo.setVisibility(View.GONE);
									  }
							}
						});
		
		
		//=========================加入滾動事件=========================================//   
        LinearLayout commentzone=(LinearLayout)findViewById(R.id.commentzone);
        commentzone.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				// Index 2 is the third tab, the comment list added last in personaldata.
				tabHost.setCurrentTab(2);
			}
		});
    }
	@Override
    public void onBackPressed() {
		Log.d("== personal ===","onBackPressed");
        // The l2r transition is applied after super.onBackPressed so the closing page slides out
        // the backward way.
        super.onBackPressed();
        overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
        turnright = false;
    }
	@Override
	protected void onPause() {
		Log.d("== personal ===",
				"onPause");
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
    /**
     * Builds one tab whose content is an activity of cls, passing data in a Bundle chosen by p: 1
     * gives cate_string and uid, 2 gives book_string, 3 gives review_string, uid, img and nick;
     * any other p passes only an empty Bundle. "my" is "Y" only when muid equals uid.
     */
    public void addNewTab(Context context, Class<?> cls, String tabName, int p){  
	    getResources();
	 	Intent intent=new Intent().setClass(this, cls);
	 	Bundle b=new Bundle();
	 	if(p == 1){
	 		b.putString("cate_string",cate_string);	  
	 		b.putString("uid",String.valueOf(uid));
	 		if(muid == uid){
        		b.putString("my","Y");
        	}else{
        		b.putString("my","N");
        	}
	 	}else if(p == 2){
	 		b.putString("book_string",book_string);
	 		if(muid == uid){
        		b.putString("my","Y");
        	}else{
        		b.putString("my","N");
        	}
	 	}else if(p == 3){
	 		b.putString("review_string",review_string);	  
	 		b.putString("uid",String.valueOf(uid));
	 		b.putString("img",img);
	 		b.putString("nick",nick);
	 		if(muid == uid){
        		b.putString("my","Y");
        	}else{
        		b.putString("my","N");
        	}
	 	}
	 	intent.putExtras(b);	 	
	 	// tabName is used as both the tab tag and its visible label.
	 	TabHost.TabSpec spec = getTabHost().newTabSpec(tabName).setIndicator(tabName).setContent(intent);
		getTabHost().addTab(spec);
    }
    public Animation inFromRightAnimation() {

		// Moves the view from one parent width to the right (X from +1.0 to 0 of the parent) over
		// 240 ms, speeding up as it goes; used when switching to a higher tab index.
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(240);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
		}

		public Animation outToRightAnimation() {
		// Starts one parent width to the left (X from -1.0 to 0), so the new tab enters from the
		// left; used when switching to a lower or the same tab index.
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(240);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

    	
	/**
	 * Runs on the UI thread from onPostExecute and reads what loadpersonal stored: nick, the
	 * follower and following strings, the counts and followstate. It fills both the main and
	 * compact header, sets up follow buttons, adds the three tabs and installs the tab styling and
	 * animation listener. Each call adds three more tabs, so it is meant to run once per load.
	 */
	private void personaldata(){
		uname.setText(nick);	
		suname.setText(nick);
		TextView renum=(TextView)findViewById(R.id.textView2);
		// Shows count3, which stays 0 offline and is set to 0 when the review reply's "suc" does
		// not match.
		renum.setText(String.valueOf(count3));
		TextView followernum=(TextView)findViewById(R.id.textView3);
		followernum.setText(follower);
		TextView followingnum=(TextView)findViewById(R.id.textView4);
		followingnum.setText(following);
		// On the viewer's own page all four follow buttons are hidden and no follow listeners are
		// attached.
		if(muid == uid){
			follow.setVisibility(View.GONE);
        	hasfollow.setVisibility(View.GONE);
        	sfollow.setVisibility(View.GONE);
        	shasfollow.setVisibility(View.GONE);
        }else{
        	// String.matches needs the whole string to match the pattern, so only exactly "S" or
        	// exactly "X" takes these branches.
        	if(followstate != null && followstate.matches("S")){
	        	follow.setVisibility(View.GONE);
	        	sfollow.setVisibility(View.GONE);
	        }else if(followstate != null && followstate.matches("X")){
	        	hasfollow.setVisibility(View.GONE);
	        	shasfollow.setVisibility(View.GONE);
	        }         
	        // follow and sfollow send the same request with u, m and cc; hasfollow and shasfollow
	        // add ac=D. Each pair mirrors the main and compact header, so every success updates
	        // both.
	        follow.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {	
					// Taps while offline send nothing and show no message.
					if(checkInternet.isOnline(con)){										
						String FileURL="https://www.shelfsite.example/app/setfollow.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				    	nameValuePairs.add(new BasicNameValuePair("u",String.valueOf(uid)));
				    	nameValuePairs.add(new BasicNameValuePair("m",String.valueOf(muid)));
				    	nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
				    	Log.d("== follow ===","uid="+uid+" muid="+muid);
				    	// getFile is subclassed inline so the reply is handled in onPostExecute on
				    	// the UI thread, after the superclass's own handling.
				    	getFile gbl=new getFile(personal.this,personal.this,FileURL,nameValuePairs){
				    	  protected void onPostExecute(String sResponse) {
				    	    super.onPostExecute(sResponse);
				       	try {
				       		if(function.isJson(sResponse)){		    	    	
				      			JSONObject jObject = new JSONObject(sResponse);		
				       			// Only "suc" swaps the buttons; another value or a non-JSON reply
				       			// leaves them as they were, and a missing "suc" key throws
				       			// JSONException that is only printed.
				       			if(jObject.getString("suc").matches("suc")){	
				       				Toast.makeText(personal.this,R.string.followsuc,Toast.LENGTH_SHORT).show();
				       				follow.setVisibility(View.GONE);
				       	        	hasfollow.setVisibility(View.VISIBLE);
				       	        	sfollow.setVisibility(View.GONE);
				       	        	shasfollow.setVisibility(View.VISIBLE);
				       			}			       			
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
	        sfollow.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {	
					if(checkInternet.isOnline(con)){											
						String FileURL="https://www.shelfsite.example/app/setfollow.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				    	nameValuePairs.add(new BasicNameValuePair("u",String.valueOf(uid)));
				    	nameValuePairs.add(new BasicNameValuePair("m",String.valueOf(muid)));
				    	nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
				    	Log.d("== follow ===","uid="+uid+" muid="+muid);
				    	getFile gbl=new getFile(personal.this,personal.this,FileURL,nameValuePairs){
				    	  protected void onPostExecute(String sResponse) {
				    	    super.onPostExecute(sResponse);
				       	try {
				       		if(function.isJson(sResponse)){		    	    	
				      			JSONObject jObject = new JSONObject(sResponse);		
				       			if(jObject.getString("suc").matches("suc")){
				       				Toast.makeText(personal.this,R.string.followsuc,Toast.LENGTH_SHORT).show();
				       				follow.setVisibility(View.GONE);
				       	        	hasfollow.setVisibility(View.VISIBLE);
				       	        	sfollow.setVisibility(View.GONE);
				       	        	shasfollow.setVisibility(View.VISIBLE);
				       			}			       			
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
	        hasfollow.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {	
					if(checkInternet.isOnline(con)){										
						String FileURL="https://www.shelfsite.example/app/setfollow.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				    	nameValuePairs.add(new BasicNameValuePair("u",String.valueOf(uid)));
				    	nameValuePairs.add(new BasicNameValuePair("m",String.valueOf(muid)));
				    	nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
				    	nameValuePairs.add(new BasicNameValuePair("ac","D"));
				    	Log.d("== follow ===","uid="+uid+" muid="+muid);
				    	getFile gbl=new getFile(personal.this,personal.this,FileURL,nameValuePairs){
				    	  protected void onPostExecute(String sResponse) {
				    	    super.onPostExecute(sResponse);
				       	try {
				       		if(function.isJson(sResponse)){		    	    	
				      			JSONObject jObject = new JSONObject(sResponse);		
				       			// Removal is confirmed by "sucrm", a different value from the
				       			// follow reply's "suc".
				       			if(jObject.getString("suc").matches("sucrm")){	
				       				Toast.makeText(personal.this,R.string.unfollowsuc,Toast.LENGTH_SHORT).show();
				       				follow.setVisibility(View.VISIBLE);
				       	        	hasfollow.setVisibility(View.GONE);
				       	        	sfollow.setVisibility(View.VISIBLE);
				       	        	shasfollow.setVisibility(View.GONE);
				       			}			       			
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
	        shasfollow.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {	
					if(checkInternet.isOnline(con)){										
						String FileURL="https://www.shelfsite.example/app/setfollow.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				    	nameValuePairs.add(new BasicNameValuePair("u",String.valueOf(uid)));
				    	nameValuePairs.add(new BasicNameValuePair("m",String.valueOf(muid)));
				    	nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
				    	nameValuePairs.add(new BasicNameValuePair("ac","D"));
				    	Log.d("== follow ===","uid="+uid+" muid="+muid);
				    	getFile gbl=new getFile(personal.this,personal.this,FileURL,nameValuePairs){
				    	  protected void onPostExecute(String sResponse) {
				    	    super.onPostExecute(sResponse);
				       	try {
				       		if(function.isJson(sResponse)){		    	    	
				      			JSONObject jObject = new JSONObject(sResponse);		
				       			if(jObject.getString("suc").matches("sucrm")){	
				       				Toast.makeText(personal.this,R.string.unfollowsuc,Toast.LENGTH_SHORT).show();
				       				follow.setVisibility(View.VISIBLE);
				       	        	hasfollow.setVisibility(View.GONE);
				       	        	sfollow.setVisibility(View.VISIBLE);
				       	        	shasfollow.setVisibility(View.GONE);
				       			}			       			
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

        // Tabs are added in this order, so index 0 is personal_booklist, 1 personal_savbooks and 2
        // personal_bookcomment; labels are the string resource, a space and the count, e.g. count2
        // of 5 gives the second label followed by " 5".
        addNewTab(con,personal_booklist.class,getResources().getString(R.string.personaltab1)+" "+String.valueOf(count),1);
        addNewTab(con,personal_savbooks.class,getResources().getString(R.string.personaltab2)+" "+String.valueOf(count2),2);
        addNewTab(con,personal_bookcomment.class,getResources().getString(R.string.personaltab3)+" "+String.valueOf(count3),3);
        tabHost.setCurrentTab(0);
        // Only an extra of exactly "2" opens the third tab; anything else, or no extra, leaves the
        // first.
        if((in.getStringExtra("tab")!=null)&&(in.getStringExtra("tab").matches("2"))){
        	tabHost.setCurrentTab(2);
        }
        // Every tab is reset to the gray unselected style, then the current one gets the
        // highlighted text and white background; the change listener repeats this on each switch.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
		    TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
		    tv.setTextColor(Color.parseColor("#999999"));
		    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#f5f5f5"));
		}
        TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title); //for Selected Tab
        tv.setTextColor(Color.parseColor("#8c5b42"));
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#ffffff"));
        //====================================Tab===========================================
		tabHost.requestFocus();
        // Seeded here so the first switch compares with the starting tab, e.g. opened on 2 then
        // switched to 0 gives 0 < 2 and the left-entry animation.
        currentTab = tabHost.getCurrentTab();
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

	        @Override
	        public void onTabChanged(String tabId) {
		        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
	                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
	                tv.setTextColor(Color.parseColor("#999999"));
	            	tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#f5f5f5"));
	            }
	            //for Selected Tab
	            TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title);
	            tv.setTextColor(Color.parseColor("#8c5b42"));
	            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#ffffff"));
	            View currentView = getTabHost().getCurrentView();
		          // A higher index slides in from the right and anything else from the left, e.g.
		          // 0 to 1 uses inFromRightAnimation and 1 to 0 uses outToRightAnimation.
		          if (getTabHost().getCurrentTab() > currentTab){
		        	  currentView.setAnimation(inFromRightAnimation());
		          }else{
		        	  currentView.setAnimation(outToRightAnimation());
		          }		   	         
		          currentTab = getTabHost().getCurrentTab();
	        }
	    });    
	}    
 	/**
 	 * Loads everything the page needs: doInBackground fills the activity's fields and always
 	 * returns null, then onPostExecute builds the UI from those fields.
 	 */
 	class loadpersonal extends AsyncTask<String, Void, String> {
 		private ProgressDialog dialog = null;
		@Override
		protected void onPreExecute() {
			// The indeterminate dialog is shown on the UI thread before the background work starts
			// and stays up until onPostExecute.
			this.dialog = ProgressDialog.show(con, "", "Loading...", true);
		}
		@Override
		protected String doInBackground(String... urls) {			
			// Only the newest active profile row is used: status 'Y', highest listnum, limit 1.
			DBHelper DH = new DBHelper(con,1,1);
			Cursor cursor = DH.getReadableDatabase().rawQuery(
					"select nick,imgpath,uid,fbuid,email,checkcode,listnum from profile where status = 'Y' order by listnum desc limit ?",new String[] {"1"});
			if(cursor.moveToNext()) {
				// checkcode is taken even when uid came from the intent; the other profile fields
				// are read only when no id was given.
				checkcode = cursor.getString(5);
				if(uid == 0){
					fbuid = cursor.getString(3);
					email = cursor.getString(4);
					pf_listnum = cursor.getInt(6);
					uid = cursor.getInt(2);
					nick = cursor.getString(0);
					if(cursor.getString(1) != null){	
						// The stored path gets "?type=large" before download, and each of the two
						// image views loads it with its own task.
						img = cursor.getString(1) + "?type=large";
						new DownloadImageTask(con, uimg).execute(img);
						new DownloadImageTask(con, suimg).execute(img);
					}
					// Own page: muid and uid end up equal, which later hides the follow buttons
					// and marks tabs "my" = "Y".
					muid = cursor.getInt(2);
				}else{
					// Another user's page: muid holds the local profile id and uid the shown one.
					muid = cursor.getInt(2);
				}								
			}
			cursor.close();
			DH.close();
			// tabHost is only set once this background step runs.
			tabHost = getTabHost();
			ImageView divider = new ImageView(con);
			ImageView divider2 = new ImageView(con);
			divider.setBackgroundColor(Color.parseColor("#dadada"));
			divider2.setBackgroundColor(Color.parseColor("#dadada"));
			// Local counts are read only when no active profile row was found; otherwise the user
			// data reply supplies them.
			if(muid == 0){
				DBHelper DH2 = new DBHelper(con,2,2);
				Cursor mCount = DH2.getReadableDatabase().rawQuery("select count(*) from MyCate", null);
		        mCount.moveToFirst();
		        count= mCount.getInt(0);
		        mCount.close();
		        // Counts distinct ISBNs, e.g. rows for ISBN A, A and B give 2.
		        mCount = DH2.getReadableDatabase().rawQuery("select count(*) from(select isbn from MyBookList group by isbn)", null);
		        mCount.moveToFirst();
		        count2= mCount.getInt(0);
		        mCount.close();
			}
			Log.d("== GET uid ==="," :　"+String.valueOf(uid));
			// Offline, every server call is skipped, leaving the review, user, category and book
			// data null and the counts at their defaults.
			if(checkInternet.isOnline(con)){
				String	FileURL="http://www.shelfsite.example/app/getuserreview.php";
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		    	nameValuePairs.add(new BasicNameValuePair("u",String.valueOf(uid)));
		    	// Stays null if the request throws, and review_string is then set to null as well.
		    	String sResponse=null;
		    	try {
		    		try {
						new DefaultHttpClient();
						HttpPost request = new HttpPost(FileURL);
						request.addHeader ("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
						if(nameValuePairs != null){
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						}
						HttpClient requestClient = new DefaultHttpClient();							
						try
						{						                      
							sResponse = EntityUtils.toString(requestClient.execute(request).getEntity());
						}
						catch (ClientProtocolException e) 
						{
							e.printStackTrace();
						}
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						System.out.println(sResponse);
					}
					catch (Exception e) 
					{
						System.out.println("err1");
					}
					review_string = sResponse;
					if(function.isJson(sResponse)){
				       	JSONObject jObject = new JSONObject(sResponse);
                   		if(jObject.getString("suc").matches("suc")){
                   			jObject.getString("msg");
                   			String body = jObject.getString("body");	                   			
					        JSONObject jo = new JSONObject(body);
					        ArrayList<String> isbnArrayList = new ArrayList<String>();
					        // Reviews sit under keys r0, r1 and on up to the body's length minus
					        // one, e.g. three entries read r0, r1, r2 and set count3 to 3; a gap
					        // in the numbering throws JSONException, caught below, leaving count3
					        // unchanged.
					        for(int i =0;i<jo.length();i++){
					        	String js = jo.getString("r"+i);
					        	JSONObject jsc = new JSONObject(js);
					        	isbnArrayList.add(jsc.getString("isbn"));
							}
					        isbnlist = isbnArrayList.toArray(new String[isbnArrayList.size()]);
					        count3 = isbnlist.length;
	                   	}else{
	                   		count3 = 0;
	                   	}
		       	    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	FileURL="http://www.shelfsite.example/app/getuserdata.php";      
		    	Log.d("== uid ===",String.valueOf(uid));
		    	// m is appended to the same list, so this and the later requests send both u and
		    	// m.
		    	nameValuePairs.add(new BasicNameValuePair("m",String.valueOf(muid)));
		    	try {
			       	// Starts as an empty string here, unlike the null used for the review call.
			       	sResponse="";
			       	try {
						new DefaultHttpClient();
						HttpPost request = new HttpPost(FileURL);
						request.addHeader ("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
						if(nameValuePairs != null){
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						}
						HttpClient requestClient = new DefaultHttpClient();							
						try
						{						                      
							sResponse = EntityUtils.toString(requestClient.execute(request).getEntity());
						}
						catch (ClientProtocolException e) 
						{
							e.printStackTrace();
						}
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						System.out.println(sResponse);
					}
					catch (Exception e) 
					{
						System.out.println("err1");
					}
					Log.d("== userdata ===",sResponse);
					if(function.isJson(sResponse)){
				       	JSONObject jObject = new JSONObject(sResponse);
                   		jObject.getString("suc");
                   		jObject.getString("msg");
                   		String maindata = jObject.getString("maindata");	                   			
				        JSONObject jo = new JSONObject(maindata);
				        // follower and following are kept as strings and shown as sent.
				        follower = jo.getString("follower");
				        following = jo.getString("following");
				        // With a non-zero muid the reply overrides nick, the picture, both list
				        // counts and followstate.
				        if(muid!= 0){
							nick = jo.getString("nick");
							img = jo.getString("img");
							new DownloadImageTask(con, uimg).execute(jo.getString("img"));
							new DownloadImageTask(con, suimg).execute(jo.getString("img"));
							count = Integer.valueOf(jo.getString("catenum"));
							count2 = Integer.valueOf(jo.getString("booknum"));
							followstate = jo.getString("followstate");
				        }	                   			
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	// With an active profile the category and book lists come from the server as raw
		    	// text; without one the local book counters are refreshed instead.
		    	if(muid != 0){
		    		FileURL="http://www.shelfsite.example/app/getusercates.php";
			       	sResponse="";
			    	try {
						new DefaultHttpClient();
						HttpPost request = new HttpPost(FileURL);
						request.addHeader ("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
						if(nameValuePairs != null){
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						}
						HttpClient requestClient = new DefaultHttpClient();							
						try
						{						                      
							sResponse = EntityUtils.toString(requestClient.execute(request).getEntity());
						}
						catch (ClientProtocolException e) 
						{
							e.printStackTrace();
						}
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						System.out.println(sResponse);
			    	} catch (Exception e) {
						System.out.println("err1");
					}
			    	// Whatever text came back is kept, or an empty string if the request threw; it
			    	// is not parsed here.
			    	cate_string = sResponse;
			    	FileURL="http://www.shelfsite.example/app/getuserbooks.php";
			       	sResponse="";
			    	try {
						new DefaultHttpClient();
						HttpPost request = new HttpPost(FileURL);
						request.addHeader ("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
						if(nameValuePairs != null){
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						}
						HttpClient requestClient = new DefaultHttpClient();							
						try
						{						                      
							sResponse = EntityUtils.toString(requestClient.execute(request).getEntity());
						}
						catch (ClientProtocolException e) 
						{
							e.printStackTrace();
						}
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						System.out.println(sResponse);
			    	} catch (Exception e) {
						System.out.println("err1");
					}
			    	// Like cate_string, stored unparsed for the second tab.
			    	book_string = sResponse;
		    	}else{
		    		String FileURL1="http://www.shelfsite.example/app/getbookn.php";
		    		nameValuePairs.add(new BasicNameValuePair("m",String.valueOf(muid)));
			    	try {
				       	String sResponse1="";
				       	try {
							new DefaultHttpClient();
							HttpPost request = new HttpPost(FileURL1);
							request.addHeader ("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
							if(nameValuePairs != null){
								request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
							}
							HttpClient requestClient = new DefaultHttpClient();							
							try
							{						                      
								sResponse1 = EntityUtils.toString(requestClient.execute(request).getEntity());
							}
							catch (ClientProtocolException e) 
							{
								e.printStackTrace();
							}
							catch (IOException e) 
							{
								e.printStackTrace();
							}
							System.out.println(sResponse1);
						}
						catch (Exception e) 
						{
							System.out.println("err1");
						}
						Log.d("== bookn ===",sResponse1);
						// The reply is keyed by "i" plus the ISBN; each distinct local ISBN,
						// newest join_date first, is looked up in it.
						if(function.isJson(sResponse1)){
					       	JSONObject jObject = new JSONObject(sResponse1);
					       	DBHelper DH2 = new DBHelper(con,2,2);
					       	cursor = DH2.getReadableDatabase().rawQuery("select isbn,book_rate,book_reader,book_review from MyBookList group by isbn order by join_date desc", null);
		        	       	while(cursor.moveToNext()){
					       		if(!jObject.isNull("i"+cursor.getString(0))){ 
						       		String bookn = jObject.getString("i"+cursor.getString(0));
						        	JSONObject jo = new JSONObject(bookn);	
						        	// A row is rewritten only when review or reader differ from
						        	// the stored values; a changed rate alone triggers nothing.
						        	// E.g. stored reader 3, review 1 against server reader 4,
						        	// review 1 updates rate, reader and review.
						        	if((jo.getInt("review") != cursor.getInt(3))||(jo.getInt("reader") != cursor.getInt(2))){
						        		Log.d("== bookn ===","bookn update!!!!!!!!!");
						        		SQLiteDatabase db = DH2.getWritableDatabase();
									   	ContentValues args = new ContentValues();
									   	args.put("book_rate", Float.valueOf(jo.getString("rate")));
									   	args.put("book_reader", jo.getInt("reader"));
									   	args.put("book_review", jo.getInt("review"));
								        db.update("MyBookList", args, "isbn=?", new String[]{cursor.getString(0)});
						        	}
					       		}else{
					       			// ISBNs absent from the reply are reset to rate 0, reader 1,
					       			// review 0.
					       			Log.d("== bookn ===","bookn null!!!!!!!!!");
					       			SQLiteDatabase db = DH2.getWritableDatabase();
								   	ContentValues args = new ContentValues();
								   	args.put("book_rate", 0);
								   	args.put("book_reader", 1);
								   	args.put("book_review", 0);
								   	db.update("MyBookList", args, "isbn=?", new String[]{cursor.getString(0)});
					       		}
		        	       	}
				        	// the cursor is read to its end before the helper closes the database
				        	cursor.close();
				        	DH2.close();
				        	// Ends the task early; onPostExecute ignores the result either way.
				        	return null;
						}
			    	}catch (JSONException e) {
						e.printStackTrace();
					}		    		
		    	}//booklist
			}
			return null;
		}		
		@Override
		protected void onPostExecute(final String result) {	
			// personaldata runs before the dialog is dismissed, so the header and tabs are filled
			// while the loading dialog is still showing.
			personaldata();	
			this.dialog.dismiss();
		}			
	}
}
