/*
 * Shows one book's comments as a list, built from a JSON reply passed in the launching Intent
 * along with a type and an ISBN. onCreate parses the reply into parallel per-comment arrays, and
 * for type "2" or other types also into a list of indices into those arrays. It then attaches a
 * ListView whose MyAdapter maps each row to a comment through that index list. Each row holds a
 * hidden one-page ViewPager with a share button, and horizontal swipes toggle it through the
 * shared flage array. A sharebook view built from the first comment is saved as an image when
 * sharing.
 */
package talmeza.book2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

public class book_comment_tab extends Activity{
	private ListView lv;
	/**
	 * Captured at construction, so the adapter and click listeners can start activities and show
	 * toasts without a reference to the outer class.
	 */
	private Context con = this;
	private LinearLayout ll1;
	private String alldata;
	private String[] nick;
	private String[] imgpath;
	private String[] txtlist;
	private String[] ratelist;
	private String[] ridlist;
	private String[] id;
	private String[] datelist;
	private String[] hot;
	private String[] gradelist;
	private String[] fans;
	private String type;
	private MyAdapter Adapter;
	private MyViewPager_f[] myViewPager;
	private boolean[] flage;
	private List<View> mListViews;
	private String isbn;
	private sharebook sb;
	private LinearLayout sbzone;
	/**
	 * Created in a field initializer, so it posts to the looper of the thread that builds the
	 * activity, and updateTimer runs there.
	 */
	private Handler handler2 = new Handler();
	/**
	 * Cleared when the fans data is not JSON or parsing throws; onCreate then builds no list at
	 * all.
	 */
	private  boolean showlist = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_comment_tab);
		Log.d("== personal ===",  "3");
		Intent in = getIntent();
		type = in.getStringExtra("type");
		alldata = in.getStringExtra("alldata");
		isbn = in.getStringExtra("isbn");
		try {
			// Each array is filled only when the reply is JSON and its "suc" field matches "suc"
			// as a whole string; otherwise they stay null and the guard after the try skips the
			// list.
			if(function.isJson(alldata)){
				JSONObject jObject = new JSONObject(alldata);
				String suc = jObject.getString("suc");
				if(suc.matches("suc")){
					String maindata = jObject.getString("maindata");
					JSONObject jo = new JSONObject(maindata);
					ArrayList<String> nickArrayList = new ArrayList<String>();
					ArrayList<String> imgpathArrayList = new ArrayList<String>();
					ArrayList<String> txtArrayList = new ArrayList<String>();
					ArrayList<String> rateArrayList = new ArrayList<String>();
					ArrayList<String> ridArrayList = new ArrayList<String>();
					ArrayList<String> idArrayList = new ArrayList<String>();
					ArrayList<String> dateArrayList = new ArrayList<String>();
					ArrayList<String> grade = new ArrayList<String>();
					// Comments are read under contiguous keys k0, k1, … up to the object's size,
					// so three entries need exactly k0, k1 and k2. A missing key makes getString
					// throw, which the catch below turns into no list.
					for(int i=0;i<jo.length();i++){
						String js = jo.getString("k"+i);
						JSONObject jsc = new JSONObject(js);
						Log.d("== nick ===", jsc.getString("nick"));
						nickArrayList.add(jsc.getString("nick"));
						// A null imgpath is kept as "" so every array stays aligned on the same
						// comment index.
						if(!jsc.isNull("imgpath"))
							imgpathArrayList.add(jsc.getString("imgpath"));
						else 
							imgpathArrayList.add("");
						txtArrayList.add(jsc.getString("txt"));
						rateArrayList.add(jsc.getString("rate"));
						ridArrayList.add(jsc.getString("rid"));
						idArrayList.add(jsc.getString("id"));
						dateArrayList.add(jsc.getString("date"));
						grade.add(jsc.getString("grade"));
					}
					nick = nickArrayList.toArray(new String[nickArrayList.size()]);
					Log.d("== nick size ===",  String.valueOf(nick.length));
					imgpath = imgpathArrayList.toArray(new String[imgpathArrayList.size()]);
					txtlist = txtArrayList.toArray(new String[txtArrayList.size()]);
					ratelist =  rateArrayList.toArray(new String[rateArrayList.size()]);
					ridlist = ridArrayList.toArray(new String[ridArrayList.size()]);
					id = idArrayList.toArray(new String[idArrayList.size()]);
					datelist = dateArrayList.toArray(new String[dateArrayList.size()]);
					gradelist = grade.toArray(new String[grade.size()]);
					
					ArrayList<String> hotArrayList = new ArrayList<String>();
					ArrayList<String> fansArrayList = new ArrayList<String>();
					// Type "1" lists every comment in order. Type "2" reads hotdata keys h0…, and
					// any other type reads fansdata keys f0…; each entry there holds the index of
					// a comment in the main arrays.
					if(!type.matches("1")){
						if(type.matches("2")){//hot
							String hotdata = jObject.getString("hotdata");
							JSONObject jo2 = new JSONObject(hotdata);
							for(int i=0;i<jo2.length();i++){
								if(!jo2.isNull("h"+i)){
								
									hotArrayList.add(jo2.getString("h"+i));
								}
								else
									hotArrayList.add("");
							}
							
							// a null entry names no comment, so it makes no row
							hotArrayList.removeAll(java.util.Collections.singleton(""));
							hot = hotArrayList.toArray(new String[hotArrayList.size()]);
						}
						else{//fans
							String fansdata = jObject.getString("fansdata");
							// Fans data that is not JSON hides the whole list rather than showing
							// an empty one.
							if(function.isJson(fansdata)){
								JSONObject jo3 = new JSONObject(fansdata);
								for(int i=0;i<jo3.length();i++){
									if(!jo3.isNull("f"+i))
										fansArrayList.add(jo3.getString("f"+i));
									else
										fansArrayList.add("");
								}
							
								fansArrayList.removeAll(java.util.Collections.singleton(""));
								fans = fansArrayList.toArray(new String[fansArrayList.size()]);
							}else{
								showlist = false;
							}
						}
					}
						
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// a reply that breaks off leaves the arrays unbuilt
			showlist = false;
		}
		// without a "suc" reply no arrays were built, and nothing is listed
		if(showlist && nick != null){
		// Both arrays are sized by the total comment count and indexed by comment index, not by
		// row position, because hot and fans rows point anywhere in the main arrays.
		myViewPager = new MyViewPager_f[nick.length];
		flage = new boolean[nick.length];
		for(int i=0;i<nick.length;i++)
			flage[i] = false;
		ll1 = (LinearLayout)findViewById(R.id.ll1);
		lv = new ListView(con); 
		ll1.addView(lv);
		Adapter = new MyAdapter(this);
		lv.setAdapter(Adapter);
	    sbzone = (LinearLayout)findViewById(R.id.sb);
	    // The share view takes its grade and rate from the first comment; with none there is no
	    // share view.
	    if(nick.length>0){
	    // grade and rate arrive as strings and are parsed here, so a non-numeric first entry
	    // throws from onCreate.
	    sb = new sharebook(con,"",isbn,Integer.parseInt(gradelist[0]),Float.parseFloat(ratelist[0]));
	    sbzone.addView(sb);
	    sbzone.invalidate();
	    }
	    // Only the hot view polls book_comment so that book_comment.reshowFirstTab runs once
	    // measuring is done.
	    if(type.matches("2"))
			handler2.postDelayed(updateTimer, 300);
		}
	}
	/**
	 * Re-posts itself every 300 ms. Polling stops once isMeasured() is true (after reshowFirstTab() runs) or isReshown()
	 * is true.
	 */
	private Runnable updateTimer = new Runnable() {
    	public void run() {
    		System.out.println("show");
    		if(book_comment.isMeasured()){
    			book_comment.reshowFirstTab();
    		}
    		else if(!book_comment.isReshown()){
    			handler2.postDelayed(updateTimer,300);
    		}
    	}
    };
	
	private class MyAdapter extends BaseAdapter {

			private Context context;
	        private List<Item> items = new ArrayList<Item>();

	        private LayoutInflater inflater;
	        private MyPagerAdapter myAdapter;
	        private float downX,downY,upX,upY;

	        public MyAdapter(Context context) {
	                inflater = LayoutInflater.from(context);
	                this.context = context;
	        }

	        public int getCount() {
	                // The row count follows the same type choice as getView, so hot or fans lists
	                // show only the comments they name.
	                return type.matches("1")?nick.length:type.matches("2")?hot.length:fans.length;
	        }

	        public Object getItem(int i)
	        {
	                return i;
	        }

	        public long getItemId(int i)
	        {
	                return i;
	        }
	        
	        public View getView(final int position, View convertView, final ViewGroup parent) {
	                Log.d("  position "+type,  String.valueOf(position));
	                RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.book_comment_tab_item, parent, false);
	                // Maps a row to its comment. For example, with type "2" and hot = {"4","0"},
	                // row 0 shows comment 4 and row 1 shows comment 0.
	                final int dataIndex = type.matches("1")?position:type.matches("2")?Integer.valueOf(hot[position]):Integer.valueOf(fans[position]);
	                final ImageView img = (ImageView) v.findViewById(R.id.imageView1);
	                // A picture already stored on external storage under the comment's id is
	                // decoded directly, and no download is started.
	                File bookimg = new File(Environment.getExternalStorageDirectory()+"/+book/" +id[dataIndex]+".jpg");
	            	String bookimgpath = Environment.getExternalStorageDirectory()+"/+book/" +id[dataIndex]+".jpg";
	            	if(bookimg.exists()){
	                	Bitmap imgbm = BitmapFactory.decodeFile(bookimgpath);
	                	img.setImageBitmap(imgbm);
	                }
	                else if(!imgpath[dataIndex].matches("")&&imgpath[dataIndex].substring(0,4).matches("http")){
	            		new DownloadImageTask(context,img,id[dataIndex]).execute(new String[]{imgpath[dataIndex]});
	            	}
	                TextView name = (TextView) v.findViewById(R.id.textView1);
	                name.setText(nick[dataIndex]);
	                TextView txt = (TextView) v.findViewById(R.id.textView2);
	                txt.setText(txtlist[dataIndex]);
	                TextView datepas = (TextView) v.findViewById(R.id.textView3);
	                datepas.setText(datelist[dataIndex]); 
	                RatingBar rb = (RatingBar) v.findViewById(R.id.ratingBar1);
	                rb.setRating(Float.parseFloat(ratelist[dataIndex]));
	                
	                LinearLayout r1 = new LinearLayout(context);
					LinearLayout book_link = new LinearLayout(context);
					
					LinearLayout.LayoutParams book_linkr = 
							new LinearLayout.LayoutParams(
							function.dpToPx(context, 120), //width 
							LinearLayout.LayoutParams.MATCH_PARENT);
					book_link.setLayoutParams(book_linkr);
					r1.addView(book_link);
					
					
					LinearLayout r2 = new LinearLayout(context);
					r2.setGravity(Gravity.CENTER_VERTICAL); 
					r2.setBackgroundColor(Color.parseColor("#676f79")); 
					
					View layout1 = inflater.inflate(R.layout.r5, null);
					
					
					r2.addView(layout1); 
					
					// This activity field is replaced on every getView call, and MyPagerAdapter
					// reads it when it builds or counts pages.
					mListViews = new ArrayList<View>();
					mListViews.add(r2);  
					Log.d("  comment "+type,  String.valueOf(dataIndex));
					myAdapter = new MyPagerAdapter();
					
					
					// The pager height comes from book_comment.getRowHeight for this comment's id.
					myViewPager[dataIndex] = (MyViewPager_f)v.findViewById(R.id.viewpagerLayout); 
					// The pager's height comes from book_comment.getRowHeight for this comment's
					// id.
					myViewPager[dataIndex].setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							book_comment.getRowHeight(id[dataIndex])));
					Log.d("par "+type, String.valueOf(dataIndex)+" : "+String.valueOf(book_comment.getRowHeight(id[dataIndex])));
					myViewPager[dataIndex].setAdapter(myAdapter);
					myViewPager[dataIndex].setCurrentItem(0);
					
					
					ImageButton shareimg = (ImageButton) layout1.findViewById(R.id.fbbtn);
					// A final copy of the comment index for the listeners below, which also index
					// flage and myViewPager with it.
					final int itemIndex = dataIndex;
					shareimg.setOnClickListener(new View.OnClickListener() { 
						 
				        public void onClick(View arg0) { 
				        	// The drawing cache must be on before getDrawingCache returns sb's
				        	// current image; the finally block turns it off again even when
				        	// writing fails.
				        	sb.setDrawingCacheEnabled(true);
				        	Bitmap bitmap = sb.getDrawingCache();
				        	File file = new File(Environment.getExternalStorageDirectory()+"/+book/head.jpg" );
				        	try {
				        	  if (!file.exists()) {
				        	    file.createNewFile();
				        	  }
				        	  // The cached image is written as a JPEG at quality 100 to head.jpg
				        	  // under the same folder as the comment pictures, overwriting any
				        	  // earlier one. fbshare is then started with this comment's text.
				        	  FileOutputStream ostream = new FileOutputStream(file);
				        	  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
				        	  ostream.close();
				        	  sb.invalidate();
				        	  Toast.makeText(con,"圖片存檔完成", Toast.LENGTH_SHORT).show();
				        	  Intent intent = new Intent( con, fbshare.class);
				        	  intent.putExtra("reviewtxt", txtlist[itemIndex]);
				                 con.startActivity(intent);
				                 ((Activity) con). overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
				        	} catch (Exception e) {
				        	  e.printStackTrace();
				        	} finally {
				        	  sb.setDrawingCacheEnabled(false);
				        	}
				      }
				    });
					
					
					// Each call of notifyDataSetChanged rebuilds the rows, so a pager is shown
					// only when its flag is set.
					if(flage[dataIndex])
							myViewPager[dataIndex].setVisibility(View.VISIBLE);
						else
							myViewPager[dataIndex].setVisibility(View.GONE);	
			    			 
                	// Handles swipes on the whole row. downX and downY are adapter fields shared
                	// by every row's listeners.
                	v.setOnTouchListener(new View.OnTouchListener() {
		            	public boolean onTouch(View v,MotionEvent event) {
			    			switch (event.getAction()) {
			    				case MotionEvent.ACTION_DOWN:
			    					downX = event.getX(); downY = event.getY();
			    					Log.d("per", "down");
			    					// Returning true on down is what makes the view receive the
			    					// later UP or CANCEL events for this gesture.
			    					return true;
			    				case MotionEvent.ACTION_MOVE:
			    					break;
			    				case MotionEvent.ACTION_UP:
			    					upX = event.getX(); upY = event.getY(); 
			    					// A horizontal move of more than 100 px either way counts as a
			    					// swipe. For example, down at 50 and up at 180 gives 130 and
			    					// toggles; up at 120 gives 70 and does nothing.
			    					if(upX-downX > 100||(upX-downX < -100)){
			    						// All flags are cleared before this row's flag is set to
			    						// the opposite of its old value, so at most one pager is
			    						// open at a time.
			    						boolean open = flage[itemIndex];
			    						for(int i=0;i<nick.length;i++)
				    						flage[i] = false;
			    						flage[itemIndex] = !open;
			    						Adapter.notifyDataSetChanged();
			    					}
			    					Log.d("per", "up");
			    					Log.d("per", "X:"+downX+" "+upX);
			    					break;
			    				case MotionEvent.ACTION_CANCEL:
		    						upX = event.getX(); upY = event.getY();
		    						Log.d("per item", String.valueOf(myViewPager[itemIndex].getCurrentItem()));
		    						 // A cancelled gesture uses a lower 20 px threshold, with the
		    						 // same clear-all-then-toggle step.
		    						 if(upX-downX > 20||(upX-downX < -20)){
		    							 boolean open = flage[itemIndex];
		    							 for(int i=0;i<nick.length;i++)
			    						flage[i] = false;
		    							 flage[itemIndex] = !open;
		    							 Adapter.notifyDataSetChanged();
		    						 }
		    						Log.d("per", "MotionEvent.ACTION_CANCEL");
		    						Log.d("per item2", String.valueOf(myViewPager[itemIndex].getCurrentItem()));
		    						Log.d("per", "X:"+downX+" "+upX);
			    					
			    					
			    					}
			    			
			    			
			    			return false;
		            	}
			    		});
	    			 
	                
	                
	                // Swipes on the pager page itself toggle only this row's flag, without closing
	                // the other rows.
	                r2.setOnTouchListener(new View.OnTouchListener() {
		            	public boolean onTouch(View v,MotionEvent event) {
		            		Log.d("per", "touch"+itemIndex+"="+myViewPager[itemIndex].getCurrentItem());
			    			switch (event.getAction()) {
			    				case MotionEvent.ACTION_DOWN:
			    					downX = event.getX(); downY = event.getY();
			    					return true;
			    				case MotionEvent.ACTION_MOVE:
			    					break;
			    				case MotionEvent.ACTION_UP:
			    					upX = event.getX(); upY = event.getY(); 
			    					if(upX-downX > 100||(upX-downX < -100)){
			    						// Unlike the row listener, this step leaves other flags
			    						// alone.
			    						flage[itemIndex] = !flage[itemIndex];
			    						Adapter.notifyDataSetChanged();
			    					}
			    					break;
			    					
			    				case MotionEvent.ACTION_CANCEL:
			    					
			    					 upX = event.getX(); upY = event.getY();
		    						 if(upX-downX > 20||(upX-downX < -20)){
		    							 flage[itemIndex] = !flage[itemIndex];
		    							 Adapter.notifyDataSetChanged();
		    						 }
		    						Log.d("per", "MotionEvent.ACTION_CANCEL");
			    					Log.d("per", "X:"+downX+" "+upX);
			    					
			    					}
			    			
			    			
			    			return false;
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
	 * Serves the pages held in the activity's mListViews at call time; getView fills that list
	 * with one page, r2.
	 */
	private class MyPagerAdapter extends PagerAdapter {  
		@Override  
		public void destroyItem(View v, int position, Object arg2) {  
			((ViewPager) v).removeView(mListViews.get(position));  
		}  

		@Override  
		public void finishUpdate(View arg0) {  

		}  

		@Override  
		public int getCount() {               
			return mListViews.size();  
		}  

		/**
		 * The page view is returned as its own key, which is why isViewFromObject below compares
		 * by identity.
		 */
		@Override  
		public Object instantiateItem(View v, int position) {           
			((ViewPager) v).addView(mListViews.get(position), 0);  
			return mListViews.get(position);  
		}  

		@Override  
		public boolean isViewFromObject(View v, Object object) {               
			return v == object;  
		}  

		@Override  
		public void restoreState(Parcelable arg0, ClassLoader arg1) {  

		}  

		@Override  
		public Parcelable saveState() {  
			// Returns no saved state, so pages are always rebuilt from mListViews rather than
			// restored.
			return null;  
		}  

		@Override  
		public void startUpdate(View arg0) {  

		}  

	}  

}
