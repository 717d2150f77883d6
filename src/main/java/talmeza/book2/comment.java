/*
 * Shows one book's cover and details and lets the signed-in user write, change or remove a review
 * with a star rating. onCreate reads the book from the launching Intent and the newest active
 * profile row from the local database. It then asks the review endpoint for an earlier review and
 * fills the edit box, stars and delete button from the reply. The add and delete buttons post to
 * the same review endpoint, and only on a success reply do they log the change in ModifyLog and
 * leave for the personal or book screen, chosen by the "from" extra. onPause keeps any typed text
 * as a local book_review row.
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class comment extends Activity {
	/**
	 * has_comment and has_rate hold the review and rating from the earlier-review reply; has_rate
	 * staying 0 means no rated review was found, which later decides between an "I" and a "U"
	 * ModifyLog row.
	 */
	private String isbn,email,fbuid,checkcode,comment_2,has_comment;
	private String book_name,book_image,book_author,book_publish;
	private int has_rate=0;
	private DBHelper DH, DH2;
	private Cursor cursor;
	private Context con=this;
	private boolean uploadok=false;
	/**
	 * rate is the current star count, written by the rating listener and by the reply handler; 0
	 * means no stars are picked and blocks submitting.
	 */
	private int pf_listnum,rate=0;
	private EditText edittext;
	/**
	 * from defaults to empty, so the matches("p") checks in the handlers and in onBackPressed
	 * never see null when the extra is absent.
	 */
	private String from="";
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.comment);
    	
    	Intent in = getIntent();
		if(in.getStringExtra("from")!=null)
			from=in.getStringExtra("from");
    	isbn = in.getStringExtra("isbn");
    	book_image =in.getStringExtra("book_image");
		book_name = in.getStringExtra("book_name");
		book_author = in.getStringExtra("book_author");
		book_publish = in.getStringExtra("book_publish");
		Log.d("== booklistedit activity ===", "from:"+from);
		//set custom action-bar
    		final ActionBar actionBar = getActionBar();
    		//always show full size logo
    		actionBar.setDisplayUseLogoEnabled(true);
    		// Only DISPLAY_SHOW_CUSTOM is set, so abs_layout3 replaces the standard title, and
    		// bartitle and topbtn1 are looked up in that custom view.
    		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    		actionBar.setCustomView(R.layout.abs_layout3);
   		
    		//set action-bar title
    		TextView bartitle = (TextView) findViewById(R.id.bartitle);
    		bartitle.setText(R.string.book_title_comment);
    		
   		//deal with back btn
    		Button topbtn1 = (Button) (actionBar.getCustomView().findViewById(R.id.topbtn1));
    	
    		// The back button hides the keyboard first; edittext is read at click time, by which
    		// point onCreate has assigned it.
    		topbtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
				//start activity anim
	    			onBackPressed();
	    			overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
			}
		});
    		
    		//user info
    		DH = new DBHelper(this, 1, 1);
    		// Takes the single active profile with the highest listnum; if no row matches,
    		// pf_listnum stays 0 and fbuid, email and checkcode stay null for the requests below.
    		cursor = DH.getReadableDatabase().rawQuery(
			"select listnum,fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?", new String[] { "1" });
		if(cursor.moveToNext()){	
			pf_listnum=cursor.getInt(0);
			fbuid=cursor.getString(1);
			email=cursor.getString(2);
	    		checkcode=cursor.getString(3);
        }
		cursor.close();
	    		
		//find view
		ImageView sbookimage = (ImageView) findViewById(R.id.imageView4);
		// The cover is fetched only while online; offline the image view keeps its layout default.
		if(checkInternet.isOnline(con))
			new DownloadImageTask(con,sbookimage,isbn).execute(book_image);
		TextView sbookname = (TextView) findViewById(R.id.textView4);
		sbookname.setText(book_name);
		TextView sbookpublish = (TextView) findViewById(R.id.textView5);
		sbookpublish.setText(book_publish);
		TextView sbookauthor = (TextView) findViewById(R.id.textView6);
		sbookauthor.setText(book_author);
		Button badd = (Button) findViewById(R.id.button_add);
        Button bdel = (Button) findViewById(R.id.button_del);
		
		//check whether has comment before
		if (checkInternet.isOnline(con)) { //check network
			// Asks for this user's earlier review of this book, with fbuid, email and cc
			// identifying the user and isbn the book.
			String FileURL="https://www.bookreview.example/app/getreview.php";
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
    			nameValuePairs.add(new BasicNameValuePair("fbuid",fbuid));
        	nameValuePairs.add(new BasicNameValuePair("email",email));
        	nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
        	nameValuePairs.add(new BasicNameValuePair("isbn",isbn));
        	
        	// getFile is subclassed inline so that its onPostExecute can parse the reply, which is
        	// expected as JSON with suc equal to "suc" plus body and rate fields; any other reply,
        	// including non-JSON, leaves the form as it is.
        	getFile gbl = new getFile(this,this,FileURL,nameValuePairs){
        	  protected void onPostExecute(String sResponse) {
        	    super.onPostExecute(sResponse);
    			try {
    				// The reply comes after the edit box, delete button and stars are set up below,
    				// so an earlier review and rating are filled in here.
    				if(function.isJson(sResponse)){
    		            JSONObject jObject = new JSONObject(sResponse);
    		            String suc=jObject.getString("suc");
    		            if(suc.matches("suc")){
    			            has_comment=jObject.getString("body");
    			            has_rate=Integer.valueOf(jObject.getString("rate"));
    			            // Copying the earlier rating into rate lets the user resubmit without
    			            // touching the stars.
    			            rate=has_rate;
			            if(!has_comment.matches("")){
			            	edittext.setText(has_comment);
			            	bdel.setVisibility(View.VISIBLE);
			            }
			            if(has_rate!=0)
			            	((RatingBar) findViewById(R.id.ratingBar1)).setRating(has_rate);
    		            }
    				}
    			} catch (JSONException e1) {
    				e1.printStackTrace();
    			}
        	  }
        	};
        	gbl.execute();
		}
		// The profile query is done, so the helper is closed; the reply handler opens nothing from
		// DH.
		DH.close();
		
		// edittext is assigned here, before any handler that reads it can run, because the reply
		// handler and the click listeners are all invoked later on the main thread.
		edittext = (EditText) findViewById(R.id.edittext1);
		// When this line runs, the earlier-review reply has not been handled yet, so the delete
		// button starts hidden; the reply handler shows it again when a review exists.
		if(has_comment!=null && !has_comment.matches(""))
			edittext.setText(has_comment);
		else
			bdel.setVisibility(View.GONE);
		//deal with add btn
    		badd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Submitting needs non-empty text and at least one star; each missing piece gets
				// its own toast, and nothing is sent.
				comment_2=edittext.getText().toString();//get input
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
			    // Turning focusable off drops focus from the box, so the cursor goes away, and
			    // focusable-in-touch-mode lets a later tap focus it again.
			    edittext.setFocusable(false);
				edittext.setFocusableInTouchMode(true);
				
				//check input and rating
				if(comment_2.matches("")){
					Toast.makeText(con, R.string.book_comment_err, Toast.LENGTH_SHORT).show();
		        	}else if(rate==0){
		        		Toast.makeText(con, R.string.book_comment_err2, Toast.LENGTH_SHORT).show();
		        	}else{ //ok to add/modify to db
		        		// The timestamp is taken at click time and reused for every ModifyLog row
		        		// written after the reply, so those rows share one time.
		        		String date=String.valueOf(System.currentTimeMillis());
		        		if (checkInternet.isOnline(con)) { //check network
			        		String FileURL="https://www.bookreview.example/app/review.php";
			            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			        		nameValuePairs.add(new BasicNameValuePair("fbuid",fbuid));
			            	nameValuePairs.add(new BasicNameValuePair("email",email));
			            	nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
			            	nameValuePairs.add(new BasicNameValuePair("isbn",isbn));
			            	// rate is sent as its integer text, for example 4 stars gives "4", and
			            	// rvtxt carries the review body.
			            	nameValuePairs.add(new BasicNameValuePair("rate",String.valueOf(rate)));
			            	nameValuePairs.add(new BasicNameValuePair("rvtxt",comment_2));
			            	
			            	getFile gbl = new getFile(comment.this,comment.this,FileURL,nameValuePairs){
			            	  protected void onPostExecute(String sResponse) {
			            	    super.onPostExecute(sResponse);
			        		
			        		try {
			        			if(function.isJson(sResponse)){
			        	            JSONObject jObject = new JSONObject(sResponse);
			        	            String suc=jObject.getString("suc");
			        	            if(suc.matches("suc")){
			        	            	// uploadok is a field, so once it is set it stays true for
			        	            	// later replies in this activity.
			        	            	uploadok=true;
			        	            	Toast.makeText(con, R.string.book_comment_succ, Toast.LENGTH_SHORT).show();
			        	            }else{
			        	            	Toast.makeText(con, jObject.getString("msg"),  Toast.LENGTH_SHORT).show();
			        	            }
			        			}else{
			        				Toast.makeText(con, R.string.errmsg4, Toast.LENGTH_SHORT).show();
			        			}
			        		} catch (JSONException e) {
			        			e.printStackTrace();
			        			Toast.makeText(con, R.string.errmsg4, Toast.LENGTH_SHORT).show();
			        		}
				            
			        		// Only a successful save writes locally: one ModifyLog row for
			        		// book_review, with "I" when no earlier rating was found (has_rate 0)
			        		// and "U" otherwise.
			        		if(uploadok){
			        			DBHelper DH = new DBHelper(con, 2, 2);
			        			SQLiteDatabase db = DH.getWritableDatabase();
			        			ContentValues values = new ContentValues();
				        		if(has_rate==0){
				            		values.clear();
				            		values.put("table_name", "book_review");
				            		values.put("time", date);
				            		values.put("act", "I");
				            		db.insert("ModifyLog", null, values);
			            		}else{
				            		values.clear();
				            		values.put("table_name", "book_review");
				            		values.put("time", date);
				            		values.put("act", "U");
				            		db.insert("ModifyLog", null, values);
			            		}
			            		   
			        			// Links the book to category 2 in MyCateRelation unless that pair
			        			// already exists, so repeat reviews add no duplicate link; a new
			        			// link also gets its own "I" ModifyLog row.
			        			cursor = DH.getReadableDatabase()
			    					.rawQuery("select cate_id from MyCateRelation where cate_id=? and isbn=?", new String[]{"2",isbn});
			    				
			    				if(!cursor.moveToNext()){
			    					db = DH.getWritableDatabase();//寫入資料庫
			    					values.clear();
			                            
			                    	ContentValues values1 = new ContentValues();
			                    	values1.put("cate_id", "2");
			                    	values1.put("isbn", isbn);
			                    	db.insert("MyCateRelation", null,values1);
			                            
			                    	values1.clear();
			                    	values1.put("table_name", "MyCateRelation");
			                    	values1.put("time", date);
			                    	values1.put("act", "I");
			                    	db.insert("ModifyLog", null,values1);
			    				}
			    				cursor.close();
			    				DH.close();
		        	            
			        			// When opened with from equal to "p", the screen returns to
			        			// personal on tab "2"; otherwise it returns to the book screen for
			        			// this isbn. finish() then removes this screen from the stack.
			        			if(from.matches("p")){
		                            ProgressDialog.show(con, "", "Loading...", true);
		                            Intent intent = new Intent(con, personal.class);
		                            intent.putExtra("tab", "2");
		                            con.startActivity(intent);
		                            ((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		                            
		                            finish();
		        		        }else{
		        		            ProgressDialog.show(con, "", "Loading...", true);
		                            Intent intent = new Intent(con, book.class);
		                            intent.putExtra("isbn", isbn);
		                            con.startActivity(intent);
		                            ((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		                            
		                            finish();
		        		        }
				            }
			            	  }
			            	};
			            	gbl.execute();
		        		}else{
		        			// An offline submit only shows a toast; the text is kept only by
		        			// onPause.
		        			Toast.makeText(con, R.string.errmsg5, Toast.LENGTH_SHORT).show();
		        		}
		        	}
			}
		});
        
        //deal with del btn
     		bdel.setOnClickListener(new View.OnClickListener() {
 			// Delete sends the same identity fields plus ac "D", and success is signalled by suc
 			// equal to "sucrm", not "suc".
 			public void onClick(View arg0) {
 				if (checkInternet.isOnline(con)) { //check network
 	        		String FileURL="https://www.bookreview.example/app/review.php";
 	            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
 	        		nameValuePairs.add(new BasicNameValuePair("fbuid",fbuid));
 	            	nameValuePairs.add(new BasicNameValuePair("email",email));
 	            	nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
 	            	nameValuePairs.add(new BasicNameValuePair("isbn",isbn));
 	            	nameValuePairs.add(new BasicNameValuePair("ac","D"));
 	            	
 	            	getFile gbl = new getFile(comment.this,comment.this,FileURL,nameValuePairs){
 	            	  protected void onPostExecute(String sResponse) {
 	            	    super.onPostExecute(sResponse);
 	        		
 	        		try {
 	        			if(function.isJson(sResponse)){
 	        	            JSONObject jObject = new JSONObject(sResponse);
 	        	            String suc=jObject.getString("suc");
 	        	            if(suc.matches("sucrm")){
 	        	            	uploadok=true;
 	        	            	Toast.makeText(con, R.string.book_comment_delsucc, Toast.LENGTH_SHORT).show();
 	        	            	
 	        	        		// A successful delete logs one "D" ModifyLog row for book_review
 	        	        		// and leaves MyCateRelation untouched.
 	        	        		DBHelper DH = new DBHelper(con, 2, 2);
				    			SQLiteDatabase db = DH.getWritableDatabase();
				    			ContentValues values = new ContentValues();
				    			String date=String.valueOf(System.currentTimeMillis());
	
		                		values.clear();
		                		values.put("table_name", "book_review");
		                		values.put("time", date);
		                		values.put("act", "D");
		                		db.insert("ModifyLog", null, values);
		                		DH.close();
		                		
		                		if(from.matches("p")){
		                            ProgressDialog.show(con, "", "Loading...", true);
		                            Intent intent = new Intent(con, personal.class);
		                            intent.putExtra("tab", "2");
		                            con.startActivity(intent);
		                            ((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		                            
		                            finish();
		        		        }else{
		        		            ProgressDialog.show(con, "", "Loading...", true);
		                            Intent intent = new Intent(con, book.class);
		                            intent.putExtra("isbn", isbn);
		                            con.startActivity(intent);
		                            ((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		                            
		                            finish();
		        		        }
 	        	            }else{
 	        	            	Toast.makeText(con, jObject.getString("msg"),  Toast.LENGTH_SHORT).show();
 	        	            }
 	        			}else{
 	        				Toast.makeText(con, R.string.errmsg4, Toast.LENGTH_SHORT).show();
 	        			}
 	        		} catch (JSONException e) {
 	        			// Here a JSON parse error only prints the stack trace, with no toast,
 	        			// unlike the add handler.
 	        			e.printStackTrace();
 	        		}
 	            	  }
 	            	};
 	            	gbl.execute();
 		            
 	        	}
 			}
 		});
     		
     	//rating stars
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
			// Before the reply has_rate is 0; the reply's prefill passes through onRatingChanged,
			// which sets rate to the same value.
			if(has_rate!=0)
				ratingBar.setRating(has_rate);
			// Every rating change, whether from the user or from setRating, is truncated to an
			// int; for example, 3.5 stars becomes 3.
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){ 
		        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) { 
		        	rate=(int)rating;
		        	Log.d("== comment ratinbar ===", String.valueOf(rate));
		        } 
		    });
    		 		
    }
	@Override
	public void onBackPressed() {
		// Coming from the personal screen, back uses the normal back stack; otherwise a fresh book
		// screen for this isbn is started and this one is finished.
		if(from.matches("p")){
			super.onBackPressed();
			overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);	
		}else{
            ProgressDialog.show(con, "", "Loading...", true);
            Intent intent = new Intent(con, book.class);
            intent.putExtra("isbn", isbn);
            con.startActivity(intent);
            ((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
            
            finish();
        }
    }
    /**
     * Whenever the screen pauses with non-empty text, a book_review row with status "T" is
     * inserted holding the text, the current rate and the book details; insert is called on each
     * such pause, including the pause after a submit or delete.
     */
    protected void onPause() {
        super.onPause();
        comment_2=edittext.getText().toString();
        if(!comment_2.matches("")){
        	String date=String.valueOf(System.currentTimeMillis());
        	
        	DH = new DBHelper(con, 1, 1);
			SQLiteDatabase db = DH.getWritableDatabase();
			ContentValues values = new ContentValues();
			//book_review
	    	values.put("isbn", isbn);
	    	values.put("pf_listnum", pf_listnum);
	    	values.put("book_name", book_name);
	    	values.put("book_image", book_image);
	        values.put("rate_num", rate);
	    	values.put("content", comment_2);
	        values.put("mdate", date);
	        values.put("status", "T");
	        db.insert("book_review", null, values);
			
			DH.close();
        }
    }
}
