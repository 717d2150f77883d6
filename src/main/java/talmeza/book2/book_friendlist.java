/*
 * Shows the people who have read one book, found by its ISBN, as a list whose rows each give a
 * reader's avatar, nickname, two counts and a follow toggle, plus a hidden panel that a horizontal
 * swipe reveals. onCreate reads the book fields from the launching Intent and the current user's
 * uid and checkcode from the local profile table, then starts loadlist. loadlist posts to the
 * server off the UI thread and fills a set of parallel arrays, one entry per reader. On success it
 * calls showlist, which sizes the per-row state arrays and attaches MyAdapter. The row views read
 * and update those arrays, so showlist must never run before loadlist has filled them.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class book_friendlist extends Activity {
	/**
	 * The activity itself, used as the context for online checks, the requests and starting the
	 * review screen.
	 */
	private Context con = this ;
	/**
	 * The ISBN and the book fields below come unchanged from the launching Intent and are only
	 * passed on, to the server or to book_readcomment.
	 */
	private String isbn ;
	
	
	private String book_name ;
	private String book_publish ;
	private String book_image ;
	private String book_author ;
	private String book_grade ;
	
	/**
	 * Filled from the profile table in onCreate and sent as "m" and "cc" with every request; if no
	 * active profile row exists they stay 0 and null.
	 */
	private int uid ;
	private String checkcode ;


	/**
	 * Parallel arrays: index i in each of them describes the same reader, the server's "f"+i
	 * entry. loadlist assigns them all together, so their lengths always match nick.length.
	 */
	private String nick[]; 
	private String imgpath[];
	private String booknum[];
	private String reviewnum[];
	
	/**
	 * Exactly "S" means the reader is followed. The buttons set it to "S" or "X" after the server
	 * confirms, so a rebuilt row shows the new state.
	 */
	private String followstate[];
	private String reviewtxt[];
	private String reviewrate[];
	private String reviewtime[];
	private String id[];
	
	/**
	 * Boolean copy of followstate for each row, reset from followstate whenever a row is built and
	 * flipped when a request succeeds; the tap area in the row uses it to pick follow or unfollow.
	 */
	private boolean bf[] ;
	
	/**
	 * The pager of the most recently built view for each position; the touch handlers read its
	 * current page.
	 */
	private ViewPager [] myViewPager ;
	/**
	 * Holds the pages for the row being built. getView makes a new list each time, and each
	 * MyPagerAdapter keeps the list that was current when it was created.
	 */
	private List<View> mListViews ;
	private MyAdapter Adapter;
	/**
	 * Per-row flag saying whether the swipe panel is open. getView sets the pager's visibility
	 * from it, so changing a flag and calling notifyDataSetChanged opens or closes the panel.
	 */
	private boolean flage[];
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_fans);
		
		Intent in = getIntent();	
		isbn = in.getStringExtra("isbn");
		book_name = in.getStringExtra("book_name");
		book_publish = in.getStringExtra("book_publish");
		book_image = in.getStringExtra("book_image");
		book_author = in.getStringExtra("book_author");
		book_grade = in.getStringExtra("book_grade");
		
		// The custom action bar carries the title and a back button that leaves with a flip
		// animation.
		ActionBar actionBar = getActionBar();		
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		
		TextView bt = (TextView) findViewById(R.id.bartitle);
		bt.setText(R.string.book_title_bfriend);
				
		Button topbtn1 = (Button) actionBar.getCustomView()
		        .findViewById(R.id.topbtn1);
		topbtn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
				overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
			}  
		});	
		
		DBHelper DH = new DBHelper(con,1,1);
		SQLiteDatabase DBHR = DH.getReadableDatabase();	
		
		// Takes the active profile with the highest listnum, with the LIMIT value bound as "1". If
		// nothing matches, uid and checkcode keep their defaults.
		Cursor c = DBHR.rawQuery("select uid,checkcode from profile where status = 'Y' order by listnum desc limit ?",new String[]{"1"});
		if(c.moveToNext()){
			uid = c.getInt(0);
			checkcode = c.getString(1);
		}
		c.close();
		DH.close();	
		
		// Started last so that uid, checkcode and isbn are already set when the background thread
		// reads them.
		new loadlist().execute();
		
	}
	

	/**
	 * Compares canonical paths, which resolve ".." and links, and appends the separator so a
	 * sibling folder with the same prefix fails. For example, "/sd/+bookx/1.jpg" does not start
	 * with "/sd/+book/". If an IOException occurs the result is false and the caller shows no
	 * image.
	 */
	private static boolean isInsideFolder(File base, File f) {
		try {
			String b = base.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(b);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs only after a successful load because it needs nick.length. It sizes the pager, bf and
	 * flage arrays to that length and closes every panel before the adapter is attached.
	 */
	public void showlist(){		
		myViewPager = new ViewPager [nick.length] ;
		bf = new boolean[nick.length];
		flage = new boolean[nick.length];
		for(int i=0;i<nick.length;i++){
			flage[i] =false;
		}
		
		
		ListView lv = (ListView) findViewById(R.id.listView1);
		Adapter = new MyAdapter(book_friendlist.this);
		lv.setAdapter(Adapter);
		
	}
	

	/**
	 * Builds one row per reader. getView inflates a new layout on every call and ignores
	 * convertView, so each rebuild wires fresh listeners and reads followstate and flage again.
	 * The down and up coordinates are shared by every row's touch listeners.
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
		private float downX,downY,upX,upY;
		private List<Item> items = new ArrayList<Item>();		
		private LayoutInflater inflater;
		private Context context;
		private MyPagerAdapter myAdapter;
	
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}
	
		public int getCount() {
			// The row count is the number of readers parsed by loadlist.
			return nick.length;
		}
	
		public Object getItem(int i) {
			return i;
		}
	
		public long getItemId(int i) {
			return i;
		}
	
		/**
		 * ii is a final copy of position, so the click and touch listeners created below can
		 * capture it.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int ii = position ;
			RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.personal_fans_item, parent, false);
	
			ImageView img = (ImageView) v.findViewById(R.id.imageView3);
			
			// Avatars are cached as <id>.jpg in the "+book" folder on external storage; an id of
			// "42" gives ".../+book/42.jpg". Because id comes from the server, the containment
			// check decides whether the path is used at all.
			File bookdir = new File(Environment.getExternalStorageDirectory()+"/+book/");
			File bookimg = new File(Environment.getExternalStorageDirectory()+"/+book/"+id[ii]+".jpg");
			String bookimgpath = Environment.getExternalStorageDirectory()+"/+book/"+id[ii]+".jpg";
			if(isInsideFolder(bookdir, bookimg)){
				// A cached file is decoded straight into the view. Otherwise a download starts
				// only when imgpath is non-empty and its first four characters are "http", and it
				// receives the view and the reader's id.
				if(bookimg.exists()){
					Bitmap imgbm = BitmapFactory.decodeFile(bookimgpath);
					img.setImageBitmap(imgbm);
				}else{
					if((!imgpath[position].matches("")) && (imgpath[position].substring(0,4).matches("http")))		
						new DownloadImageTask(context,img,id[ii]).execute(imgpath[position]);
				}
			}
			
			
			TextView name = (TextView) v.findViewById(R.id.textView1);
			name.setText(nick[position]);
			
			TextView bnum = (TextView) v.findViewById(R.id.textView2);
			bnum.setText(booknum[position]);
			TextView rnum = (TextView) v.findViewById(R.id.textView3);
			rnum.setText(reviewnum[position]);
			
			final Button follow = (Button) v.findViewById(R.id.follow);
			final Button hasfollow = (Button) v.findViewById(R.id.unfollow);
			
			// matches() compares the whole string, so only exactly "S" counts as followed; "X" or
			// any other value shows the follow button.
			if(followstate[position].matches("S")){
				follow.setVisibility(View.GONE);
				hasfollow.setVisibility(View.VISIBLE);	
				bf[position] = true ;
			}else{
				follow.setVisibility(View.VISIBLE);
				hasfollow.setVisibility(View.GONE);
				bf[position] = false ;
			}
			
			// On the user's own row both buttons are hidden. id must be a decimal integer string,
			// because Integer.valueOf throws on anything else.
			if((uid == Integer.valueOf(id[position]))){
				follow.setVisibility(View.GONE);
				hasfollow.setVisibility(View.GONE);
			}
			
			
			// Sends u = this reader's id, m = uid and cc = checkcode with no "ac" field. The
			// buttons and both state arrays change only when the reply is JSON whose "suc" is
			// exactly "suc"; when offline, the tap does nothing.
			follow.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(checkInternet.isOnline(con)){
						String FileURL = "https://www.shelfapp.example/app/setfollow.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
						nameValuePairs.add(new BasicNameValuePair("u", id[ii]));
						nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid)));
						nameValuePairs.add(new BasicNameValuePair("cc", checkcode));
						Log.d("== follow ===", "uid="+uid + " muid="+uid);
						getFile gbl = new getFile(book_friendlist.this,book_friendlist.this,FileURL,nameValuePairs){
						  // Runs on the UI thread after the request finishes, which makes it safe
						  // to change the buttons here; the superclass handler runs first.
						  protected void onPostExecute(String sResponse) {
						    super.onPostExecute(sResponse);
						try {
							if(function.isJson(sResponse)){
								JSONObject jObject = new JSONObject(sResponse);
								String suc = jObject.getString("suc");	
								if(suc.matches("suc")){					
									Toast.makeText(book_friendlist.this, R.string.followsuc, Toast.LENGTH_SHORT).show();									
									follow.setVisibility(View.GONE);
									hasfollow.setVisibility(View.VISIBLE);								
									followstate[ii] = "S";
									bf[ii] = true ;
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
			
			// Same request as follow with ac = "D" added. Success is signalled by "sucrm", and
			// followstate becomes "X" so a rebuilt row shows the follow button again.
			hasfollow.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(checkInternet.isOnline(con)){
						String FileURL = "https://www.shelfapp.example/app/setfollow.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
						nameValuePairs.add(new BasicNameValuePair("u", id[ii]));
						nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid)));
						nameValuePairs.add(new BasicNameValuePair("cc", checkcode));
						nameValuePairs.add(new BasicNameValuePair("ac", "D"));
						Log.d("== follow ===", "uid="+uid + " muid="+uid);
						getFile gbl = new getFile(book_friendlist.this,book_friendlist.this,FileURL,nameValuePairs){
						  protected void onPostExecute(String sResponse) {
						    super.onPostExecute(sResponse);
						try {
							if(function.isJson(sResponse)){
								JSONObject jObject = new JSONObject(sResponse);
								String suc = jObject.getString("suc");	
								if(suc.matches("sucrm")){
									Toast.makeText(book_friendlist.this, R.string.unfollowsuc, Toast.LENGTH_SHORT).show();
									follow.setVisibility(View.VISIBLE);
									hasfollow.setVisibility(View.GONE);
									followstate[ii] = "X";
									bf[ii] = false ;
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
			
			LinearLayout r1 = new LinearLayout(context);
			r1.setGravity(Gravity.RIGHT);
			LinearLayout book_link = new LinearLayout(context);	
			
			// The tap area is 120 dp wide, converted to pixels by function.dpToPx, and fills the
			// row's height.
			LinearLayout.LayoutParams book_linkr = new LinearLayout.LayoutParams(function.dpToPx(context,120),LinearLayout.LayoutParams.FILL_PARENT);
			book_link.setLayoutParams(book_linkr);				
			
			book_link.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(checkInternet.isOnline(con)){
						
						// The tap toggles: when bf is true it sends the unfollow request with ac =
						// "D", and otherwise the follow request, each with the same success marker
						// as the matching button.
						if(bf[ii] == true){
							String FileURL = "https://www.shelfapp.example/app/setfollow.php";
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
							
							nameValuePairs.add(new BasicNameValuePair("u", id[ii]));
							nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid)));
							nameValuePairs.add(new BasicNameValuePair("cc", checkcode));
							nameValuePairs.add(new BasicNameValuePair("ac", "D"));
							Log.d("== follow ===", "uid="+uid + " muid="+uid);
							getFile gbl = new getFile(book_friendlist.this,book_friendlist.this,FileURL,nameValuePairs){
							  protected void onPostExecute(String sResponse) {
							    super.onPostExecute(sResponse);
							try {
								if(function.isJson(sResponse)){
									JSONObject jObject = new JSONObject(sResponse);
									String suc = jObject.getString("suc");	
									if(suc.matches("sucrm")){
										Toast.makeText(book_friendlist.this, R.string.unfollowsuc, Toast.LENGTH_SHORT).show();
										follow.setVisibility(View.VISIBLE);
										hasfollow.setVisibility(View.GONE);
										bf[ii] = false ;
										followstate[ii] = "X";
									}								
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							  }
							};
							gbl.execute();
						}else{
							String FileURL = "https://www.shelfapp.example/app/setfollow.php";
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
							nameValuePairs.add(new BasicNameValuePair("u", id[ii]));
							nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid)));
							nameValuePairs.add(new BasicNameValuePair("cc", checkcode));
							Log.d("== follow ===", "uid="+uid + " muid="+uid);
							getFile gbl = new getFile(book_friendlist.this,book_friendlist.this,FileURL,nameValuePairs){
							  protected void onPostExecute(String sResponse) {
							    super.onPostExecute(sResponse);
							try {
								if(function.isJson(sResponse)){
									JSONObject jObject = new JSONObject(sResponse);
									String suc = jObject.getString("suc");	
									if(suc.matches("suc")){					
										Toast.makeText(book_friendlist.this, R.string.followsuc, Toast.LENGTH_SHORT).show();									
										follow.setVisibility(View.GONE);
										hasfollow.setVisibility(View.VISIBLE);
										bf[ii] = true ;
										followstate[ii] = "S";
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
				}
			});	
			r1.addView(book_link);
			
				
			
			// The panel that the row's ViewPager shows, on a gray background and holding the r4
			// layout with the review snippet and its button.
			LinearLayout r2 = new LinearLayout(context);
			r2.setGravity(Gravity.CENTER_VERTICAL);
			r2.setBackgroundColor(Color.parseColor("#676f79"));
			
			View layout1 = inflater.inflate(R.layout.r4, null);
			r2.addView(layout1);
			
			TextView comment = (TextView) layout1.findViewById(R.id.comment);
			final Button wantreview = (Button) layout1.findViewById(R.id.nocom);				
			
			// An empty review, including one the server sent as null and loadlist stored as "",
			// shows the no-comment text and turns the button into an invite for this ISBN.
			if(reviewtxt[position].matches("")){
				comment.setText(R.string.nocomment);
				wantreview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The button is hidden before the request so it can't be tapped twice. It
						// reappears only if a JSON reply carries a "suc" other than "suc"; after a
						// non-JSON reply or a JSONException it stays hidden.
						wantreview.setVisibility(View.GONE);
						String FileURL = "https://www.shelfapp.example/app/sendinvite.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
						nameValuePairs.add(new BasicNameValuePair("u", id[ii]));
						nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid)));
						nameValuePairs.add(new BasicNameValuePair("cc", checkcode));
						nameValuePairs.add(new BasicNameValuePair("isbn", isbn));
						getFile gbl = new getFile(book_friendlist.this,book_friendlist.this,FileURL,nameValuePairs){
						  protected void onPostExecute(String sResponse) {
						    super.onPostExecute(sResponse);
						try {
							if(function.isJson(sResponse)){
								JSONObject jObject = new JSONObject(sResponse);
								String suc = jObject.getString("suc");	
								if(suc.matches("suc")){					
									Toast.makeText(book_friendlist.this, R.string.wantreviewsuc, Toast.LENGTH_SHORT).show();	
									wantreview.setVisibility(View.GONE);
								}else{
									wantreview.setVisibility(View.VISIBLE);
								}								
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						  }
						};
						gbl.execute();
						
					}
				});
				
			}else{
				String rtxt ;
				// Reviews longer than 80 characters show their first 60 plus "...". A
				// 100-character review shows 63 characters, while one of exactly 80 is shown
				// whole.
				if(reviewtxt[position].length()>80){
					rtxt = reviewtxt[position].substring(0, 60) + "...";
				}else{
					rtxt = reviewtxt[position];
				}
			
				comment.setText(rtxt);
				wantreview.setText(R.string.lookreview);
				// Opens book_readcomment with the book fields and this reader's full review,
				// rating and time, using the same flip animation as the rest of the screen.
				wantreview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent();							
						intent.setClass(con, book_readcomment.class);//前者為Context 
						intent.putExtra("isbn", isbn);
						intent.putExtra("book_name", book_name);
						intent.putExtra("book_image", book_image);
						intent.putExtra("book_author", book_author);
						intent.putExtra("book_publish", book_publish);
						intent.putExtra("book_grade", book_grade);
						intent.putExtra("nick", nick[ii]);					
						intent.putExtra("imgpath", imgpath[ii]);
						intent.putExtra("id", id[ii]);
						intent.putExtra("reviewtxt", reviewtxt[ii]);
						intent.putExtra("reviewrate", reviewrate[ii]);
						intent.putExtra("reviewtime", reviewtime[ii]);
					
						con.startActivity(intent);
						((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);	
					}
				});
			}		
			
			// The order matters: the list must hold r2 before MyPagerAdapter is created, because
			// the adapter keeps the list current at that moment. The next getView call replaces
			// mListViews without touching this row's adapter.
			mListViews = new ArrayList<View>();
			mListViews.add(r2);
			
			myAdapter = new MyPagerAdapter();
			myViewPager[position]= (ViewPager) v.findViewById(R.id.viewpagerLayout);
			myViewPager[position].setAdapter(myAdapter);   
			myViewPager[position].setCurrentItem(0);
			// Makes the panel match flage after each rebuild, which is how swipes open and close
			// it.
			if(flage[ii]==true){  
				myViewPager[ii].setVisibility(View.VISIBLE);
			}else{
				myViewPager[ii].setVisibility(View.GONE);
			}
			
		
			
			// ACTION_DOWN returns true so this row also receives the matching UP. A horizontal
			// move of more than 100 px on UP, or more than 20 on CANCEL, toggles this row's panel,
			// closes all others and rebuilds the list. For example, down at 50 and up at 170 gives
			// 120 and toggles, while up at 130 gives 80 and does nothing.
			v.setOnTouchListener(new OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
					boolean f = true ;
		            switch (event.getAction()) { 
		            case MotionEvent.ACTION_DOWN: 
		            	 downX = event.getX(); 
		                 downY = event.getY();
		                 Log.d("per","down");
		                 break;
		            case MotionEvent.ACTION_UP: 
		                 upX = event.getX();
		                 upY = event.getY();
		                 if(upX - downX >100 || (upX - downX)<-100)  {  
		                	 // The old value is read before all flags are cleared, otherwise
		                	 // flage[ii] would always be false and a second swipe could not close
		                	 // the panel.
		                	 boolean open = flage[ii];
		                	 for(int i=0;i<nick.length;i++){
		                		 flage[i] =false;
		                	 }
		                	 flage[ii]  =  !open; 
		                	 Adapter.notifyDataSetChanged();    		                
		                 }
		                 Log.d("per","up");
		                 Log.d("per","X:"+ downX +" "+upX);
		                 // Returns false on UP, so the release is not consumed here.
		                 f = false ;
		                 break;
		            case MotionEvent.ACTION_CANCEL: 
		            	 upX = event.getX();
		                 upY = event.getY();
		                 Log.d("per item",String.valueOf(myViewPager[ii].getCurrentItem()) );
		                 if(upX - downX >20 || (upX - downX)<-20)  {  
		                	 boolean open = flage[ii];
		                	 for(int i=0;i<nick.length;i++){
		                		 flage[i] =false;
		                	 }
		                	 flage[ii]  =  !open;
		                	 Adapter.notifyDataSetChanged();
		                	 
		                 }
		                 Log.d("per","MotionEvent.ACTION_CANCEL");
		                 Log.d("per item2",String.valueOf(myViewPager[ii].getCurrentItem()) );
		                 Log.d("per","X:"+ downX +" "+upX);
		            default:
		                 f = false ;
		                 break; 
		           } 
		           return  f ;
		       } 
		     });
			
			// The panel's own listener toggles only this row and leaves other panels as they are.
			// It returns true only for ACTION_DOWN and false for every other action. It shares
			// downX with the row listener, so a DOWN recorded by either listener is the start
			// point for both.
			r2.setOnTouchListener(new OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
					boolean f = true ;
					boolean f1 = false ;
					Log.d("per","touch"+ ii +"=" + String.valueOf(myViewPager[ii].getCurrentItem()) );
		            switch (event.getAction()) { 
		            case MotionEvent.ACTION_DOWN: 
		            	 downX = event.getX(); 
		                 downY = event.getY();
		                 return f;
		            case MotionEvent.ACTION_MOVE: 
		            	 
		                 break; 
		            case MotionEvent.ACTION_UP: 
		                 upX = event.getX();
		                 upY = event.getY();
		                 if(upX - downX >100 || (upX - downX)<-100)  {  
		                	 
		                	 flage[ii]  =  !flage[ii];
		                	 Adapter.notifyDataSetChanged();	         		                
		                 }
		                 break; 
		            case MotionEvent.ACTION_CANCEL: 
		            	 upX = event.getX();
		                 upY = event.getY();		                 
		                 if(upX - downX >20 || (upX - downX)<-20)  {  		                	 
		                	 flage[ii]  =  !flage[ii];
		                	 Adapter.notifyDataSetChanged();		                
		                 }
		                 Log.d("per","MotionEvent.ACTION_CANCEL");
		                 Log.d("per","X:"+ downX +" "+upX);
		                 break; 
		           } 
		           return  f1 ; 
					
					
					
				}
				
			});
			
			return v;
		}
	}
	
	 /** 左右滑动page的adapter **/  
    private class MyPagerAdapter extends PagerAdapter {
        // the row's own pages, taken when the adapter is made for that row
        private final List<View> views = mListViews;  
        @Override  
        public int getCount() {  
            // Each row's pager has one page per view in its captured list, which here is only r2.
            return views.size();  
        }          

        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            // Pages are keyed by the views themselves, which matches instantiateItem returning the
            // view it added.
            return view == object;  
        }

        @Override  
        public void destroyItem(View container, int position, Object object) {     
            ((ViewPager) container).removeView(views.get(position));  
        }          

        /**
         * Adds the page at child index 0 and returns the same view as the key for
         * isViewFromObject.
         */
        @Override  
        public Object instantiateItem(View container, int position) {    
            ((ViewPager) container).addView(views.get(position), 0);  
            return views.get(position);  
        }

        @Override  
        public Parcelable saveState() {  
            // No pager state is saved, and restoreState below ignores anything passed in.
            return null;  
        }

        @Override  
        public void startUpdate(View container) {  
        }

        @Override  
        public void finishUpdate(View container) {  
        }

        @Override  
        public void restoreState(Parcelable arg0, ClassLoader arg1) { 
        	
        }          
    }  
	/**
	 * Loads the readers in the background while a modal progress dialog is shown. loadover becomes
	 * true only when the whole response has parsed, and onPostExecute uses it to decide whether to
	 * build the list.
	 */
	class loadlist extends AsyncTask<String, Void, String> 
	{
		private ProgressDialog dialog = null;
		private boolean loadover = false;
		
        @Override 
        protected void onPreExecute() 
        { 
        	dialog = ProgressDialog.show(book_friendlist.this, "", "Loading...", true);	
        } 
        
		@Override
		protected String doInBackground(String... params) {
			// When offline nothing is requested: loadover stays false and the dialog closes on an
			// empty screen.
			if(checkInternet.isOnline(con)){
				String FileURL = "http://www.shelfapp.example/app/getbookreader.php";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid)));
				nameValuePairs.add(new BasicNameValuePair("isbn", isbn));
				
				try {
					String sResponse = null;
					
					try {
						// A form-encoded UTF-8 POST with a fixed browser User-Agent, carrying m =
						// uid and isbn.
						HttpPost request = new HttpPost(FileURL);
						request.addHeader("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
						
						if (nameValuePairs != null)
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
						
						HttpClient httpClient = new DefaultHttpClient();    
						// On a protocol or I/O error the stack trace is printed and sResponse
						// stays null; any other failure while building the request prints "err1".
						// Either way, sResponse is then passed to isJson.
						try {
							sResponse = EntityUtils.toString(httpClient.execute(request).getEntity());
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						System.out.println(sResponse);	
					} catch (Exception e) {
						System.out.println("err1");
					}
					
					if(function.isJson(sResponse)){
						
						// The expected reply is {"suc":"suc","maindata":...}, where maindata is a
						// string holding a JSON object whose entries are the readers.
						JSONObject jObject = new JSONObject(sResponse);
						String suc = jObject.getString("suc");	
					
						if(suc.matches("suc")){
							String maindata  = jObject.getString("maindata");
							
							JSONObject jo = new JSONObject(maindata);	
							ArrayList<String> nickArrayList = new ArrayList<String>();
							ArrayList<String> imgArrayList = new ArrayList<String>();
							ArrayList<String> booknumArrayList = new ArrayList<String>();
							ArrayList<String> reviewnumArrayList = new ArrayList<String>();
							
							ArrayList<String> idArrayList = new ArrayList<String>();
							ArrayList<String> followstateArrayList = new ArrayList<String>();
							ArrayList<String> reviewtxtArrayList = new ArrayList<String>();
							ArrayList<String> reviewrateArrayList = new ArrayList<String>();
							ArrayList<String> reviewtimeArrayList = new ArrayList<String>();
							
							
							// jo.length() is used as the reader count and the keys are read as
							// "f0", "f1", ..., so three entries must be f0, f1 and f2. A gap or a
							// missing required field throws JSONException, which abandons the
							// whole load with loadover false.
							for(int i=0;i < jo.length();i++ ){
								String js = jo.getString("f"+i);
								JSONObject jsc = new JSONObject(js);
								
								nickArrayList.add(jsc.getString("nick"));
								imgArrayList.add(jsc.getString("img"));
								booknumArrayList.add(jsc.getString("booknum"));
								reviewnumArrayList.add(jsc.getString("reviewnum"));
								
								idArrayList.add(jsc.getString("id"));
								followstateArrayList.add(jsc.getString("followstate"));
								// The review fields are optional: isNull is true for both JSON
								// null and a missing key, and either becomes "", which getView
								// treats as having no review.
								if(!jsc.isNull("reviewtxt")){
									reviewtxtArrayList.add(jsc.getString("reviewtxt"));
								}else{
									reviewtxtArrayList.add("");
								}
								if(!jsc.isNull("reviewrate")){
									reviewrateArrayList.add(jsc.getString("reviewrate"));
								}else{
									reviewrateArrayList.add("");
								}
								
								if(!jsc.isNull("reviewtime")){
									reviewtimeArrayList.add(jsc.getString("reviewtime"));
								}else{
									reviewtimeArrayList.add("");
								}
								
							}							
							// The fields are assigned only after the loop completes, so a failed
							// parse never leaves the arrays with mismatched lengths.
							nick = nickArrayList.toArray(new String[nickArrayList.size()]);
							imgpath = imgArrayList.toArray(new String[imgArrayList.size()]);
							booknum = booknumArrayList.toArray(new String[booknumArrayList.size()]);
							reviewnum = reviewnumArrayList.toArray(new String[reviewnumArrayList.size()]);
							
							id = idArrayList.toArray(new String[idArrayList.size()]);
							followstate = followstateArrayList.toArray(new String[followstateArrayList.size()]);
							reviewtxt = reviewtxtArrayList.toArray(new String[reviewtxtArrayList.size()]);			
							reviewrate = reviewrateArrayList.toArray(new String[reviewrateArrayList.size()]);
							reviewtime = reviewtimeArrayList.toArray(new String[reviewtimeArrayList.size()]);
							
							loadover = true ;
						}
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			// The list is built only after a complete load, and the dialog is dismissed whatever
			// the outcome.
			if(loadover){	
				showlist();				
			}
			dialog.dismiss();
		}
	}

	
}
