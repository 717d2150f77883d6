/*
 * Activity with two modes, chosen by whether the launching intent carries an "isbn" extra. With an
 * isbn, it shows a blank view and runs loadbook, which POSTs the barcode to a server and saves the
 * returned book details in instance fields. gonext then reads those fields, adds the book to
 * category 1 of the local database and forwards to ten_addlist with a result code in "msg".
 * Without an isbn, it shows the list screen with add and logout buttons, and it starts autoaddbook
 * to fill category 1 from a server list when that category holds fewer than 9 entries.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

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

public class ten  extends Activity {
	/**
	 * The activity itself, kept so that the anonymous listeners and inner tasks can use it both as
	 * a Context and, by casting, as an Activity for transitions.
	 */
	private Context con=this;
	/**
	 * Set in onCreate and again in gonext; autoaddbook's background thread writes through
	 * whichever helper this field holds when the task runs.
	 */
	private DBHelper DH = null;
	private String ezUrl = "http://barcode-lookup.example/sanc/srh_barcode_json.php";	
	private String book_name;
	private String book_author;
	private String[] shopname;
	private String book_publish;
	private String book_image;
	private String book_preview;
	private String book_rate;
	private String book_reader;
	private String[] book_price;
	private String[] book_purl;
	private String book_intro;
	private String book_grade;
	private String book_isbn;
	private String[] book_merchant_id;
	/**
	 * Taken from the intent extra; null selects the list mode in onCreate.
	 */
	private String isbn;

	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        
		Intent it = getIntent();
		this.isbn=it.getStringExtra("isbn");
		
		Log.d("== ten activity ===", "isbn: "+ this.isbn);  
		
		if(this.isbn!=null){
			// A bare View fills the screen while loadbook runs, since this mode only navigates
			// away once the lookup ends.
			View v = new View(this);
			setContentView(v);
				
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.abs_layout);
			TextView bartitle = (TextView) findViewById(R.id.bartitle);  
			bartitle.setText(R.string.book_title_ten_addlist);
			// loadbook's onPostExecute calls gonext or reports "err2", and either path finishes
			// this activity.
			loadbook arr=new loadbook();
			arr.execute();			
		}else{
		
		setContentView(R.layout.ten);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout); 

		TextView bartitle = (TextView) findViewById(R.id.bartitle);  
		bartitle.setText(R.string.book_title_ten);


		// Opens ten_addlist with no "msg" extra, unlike the result paths in gonext and loadbook.
		Button addbtn=(Button)findViewById(R.id.addbtn);
		addbtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {		          
				Intent it=new Intent(con,ten_addlist.class);
				con.startActivity(it);
				((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);

			}
		});

		Button logout=(Button)findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View view) {  
					// Closes and clears any active Facebook session before the local profile is
					// deactivated.
					Session session = Session.getActiveSession();
					if (session != null) {
						session.closeAndClearTokenInformation();
					}
					Session.setActiveSession(null);
					 
				    DBHelper DH = new DBHelper (con,1,1);
		    	    String uploadFile = con.getDatabasePath("MyBook.db").getPath(); //要上傳的檔案
		    	    String actionUrl = "https://www.library-app.example/app/dbupload.php"; //上傳的網址		    	    
					SQLiteDatabase db = DH.getReadableDatabase();
					// Picks the one active profile with the highest listnum; columns 0, 1 and 2
					// are fbuid, email and checkcode, in the order uploaddb takes them.
					Cursor cursorup = db.rawQuery("select fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?", new String[] {"1"});
					if(cursorup.moveToNext()){
			    	    // The upload starts only when an active profile exists and the database
			    	    // file is on disk; otherwise logout goes on without it.
			    	    File f = new File(uploadFile);			    	        
			    	    if(f.exists())
			    	    {					    	    	
			    	    	uploaddb arr=new uploaddb(con, uploadFile,cursorup.getString(0),cursorup.getString(1),cursorup.getString(2));
			    	    	arr.execute(new String[] { actionUrl });
			    	    }
					}
		    	    // The read cursor is closed before the same helper hands out a writable
		    	    // database for the status change.
		    	    cursorup.close();    	    
					db = DH.getWritableDatabase();
					ContentValues v = new ContentValues();
					v.put("status", "N");
					// Every profile row with status 'Y' becomes 'N', not just the one picked for
					// upload.
					db.update("profile", v, "status='Y'", null);
					DH.close();					

				    Toast.makeText(con, R.string.logoutsucc,
						    Toast.LENGTH_SHORT).show();
				    
				    Intent it=new Intent(con,first.class);
					con.startActivity(it);
					((Activity)con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
					ten.this.finish();

				}  
			}  
		);

		
    	// Counts books already in category 1 to decide whether automatic filling is needed.
    	int count=0;
    	// Stored in the field so that autoaddbook's inserts use this helper.
    	DH = new DBHelper (con,2,2);
		SQLiteDatabase db = DH.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from MyCateRelation where cate_id=? ", new String[] {"1"});
		cursor.moveToFirst();
		count=cursor.getInt(0);
		cursor.close();
		System.out.println("auto count "+count);
    	// With 9 or more entries nothing is fetched; for example a count of 4 builds
    	// autoaddbook(4), which adds at most 5 books.
    	if(count<9){
			System.out.println("auto start");
    		autoaddbook arr=new autoaddbook(count);
    		arr.execute();
    	}
    	}
    }
	
	/**
	 * Stores the book found by loadbook and must run only after that task has filled the book
	 * fields. Each outcome opens ten_addlist with a "msg" code ("err3" when the category is full,
	 * "err1" for a duplicate, "succ" after inserting) and then finishes this activity.
	 */
	public void gonext(){
		Cursor cursor;
		DH = new DBHelper (con,2,2);
		SQLiteDatabase db = DH.getReadableDatabase();
		cursor = db.rawQuery("select count(*) from MyCateRelation where cate_id=? ", new String[] {"1"});
		cursor.moveToFirst();
		int count=cursor.getInt(0);
		cursor.close();

		// Category 1 holds at most 10 books; at 10 or more the insert is refused with "err3".
		if(count>=10){
			DH.close();
			Intent it=new Intent(con,ten_addlist.class);
			it.putExtra("msg", "err3");
			con.startActivity(it);
			((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
			ten.this.finish();
		}else{
			db = DH.getReadableDatabase();  
			// A row already linking this isbn to category 1 means the book is a duplicate,
			// reported as "err1".
			cursor = db.rawQuery("select cate_id from MyCateRelation where cate_id=? and isbn=?", new String[] {"1",this.isbn});
			if(cursor.moveToNext()){ 
				Intent it=new Intent(con,ten_addlist.class);
				it.putExtra("msg", "err1");
				con.startActivity(it);
				((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
				ten.this.finish();
			}else{  
		        Log.d("== add activity ===", "add ");  
		        // The category link and a ModifyLog row are written together; the log row records
		        // the table, the time in milliseconds and the action "I".
		        db = DH.getWritableDatabase(); 
		        ContentValues values = new ContentValues();  
		        values.put("cate_id", 1);  
		        values.put("isbn", this.isbn);  
		        db.insert("MyCateRelation", null, values);  
		        values.clear();				
		        String date =System.currentTimeMillis()+"";
				values.put("table_name", "MyCateRelation");
				values.put("time", date);
				values.put("act", "I");
				db.insert("ModifyLog", null, values);
				cursor.close();
				// MyBookList holds one row per isbn, so the book details are inserted only when no
				// row exists for this isbn yet.
				cursor = DH.getReadableDatabase().rawQuery("select * from MyBookList where isbn=?", new String[] {this.isbn});
				if(!cursor.moveToNext()){
					Log.d("== add activity ===", "add MyBookList");
					values.clear();
					values.put("isbn", this.isbn);
					// These values come from loadbook's fields; the isbn column uses the intent's
					// isbn, not the book_isbn returned by the server.
					values.put("book_name", this.book_name);
					values.put("book_author", this.book_author);
					values.put("book_publish", this.book_publish);
					values.put("book_image", this.book_image);
					values.put("book_rate", this.book_rate);
					values.put("book_reader", this.book_reader);
					values.put("book_review", this.book_preview);
					values.put("book_grade", this.book_grade);
					values.put("join_date",  date);
					db.insert("MyBookList", null, values);
				}


				Intent it=new Intent(con,ten_addlist.class);
				it.putExtra("msg", "succ");
				con.startActivity(it);
				((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
				ten.this.finish();
		    }
			// finish() does not end this method, so the cursor and helper are still closed after
			// the navigation above.
			cursor.close();
			DH.close(); 
		}
    }
	
	 /**
	  * Instead of finishing, a confirmed back press sends the home intent, so this activity stays
	  * in its task; "no" only closes the dialog.
	  */
	 public void onBackPressed() {
		    new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.sysmsg)
	        .setMessage(R.string.closeapp) 
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {   
	            public void onClick(DialogInterface dialog, int which) { 
	            	Intent home = new Intent("android.intent.action.MAIN");
	    			home.addCategory("android.intent.category.HOME"); 
	    			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	    			startActivity(home);
	            }   
	        })   
	        .setNegativeButton(R.string.no, null)   
	        .show();  	
	}
		

	
	
	/**
	 * Fetches a list of books from the server and inserts up to the number of free slots into
	 * category 1 and MyBookList. The work is done entirely in the background, and there is no UI
	 * update when it ends.
	 */
	class autoaddbook extends AsyncTask<String, Void, String> {
	    private int count=0;
	    public autoaddbook(int count){
			// Holds the number of books still to add, up to a total of 9; a count of 7 gives 2.
			this.count=9-count;
		}
			
	    @Override
	    protected void onPreExecute() {
	    }
	    
	    @Override
	    protected String doInBackground(String... params) {		    	
	    	// When the device is offline, nothing is fetched and nothing is inserted.
	    	if(checkInternet.isOnline(con)){
				String FileURL ="http://library-app.example/app/get_newlist.php"; // Put your  website  URL Here  

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("c", "0"));		// post values

				try {
					String sResponse=null ;
					try {
						HttpPost request = new HttpPost(FileURL);
						request.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
						if (nameValuePairs != null) {
							// if post values are not null then  add them to the request object
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs,org.apache.http.protocol.HTTP.UTF_8));		    					  
						}
						
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse response = null;
						try {
							response = httpClient.execute(request);
							// If the request fails, sResponse stays null, and the isJson check
							// below stops any parsing.
							sResponse = EntityUtils.toString(response.getEntity()); 
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						System.out.println(sResponse);

					}catch (Exception e) {	
					    System.out.println("err1");	                        	    
					}
	      
					if(function.isJson(sResponse)){					
						JSONObject jObject  = new JSONObject(sResponse);					    
						String date =System.currentTimeMillis()+"";
					    // Entries are read under keys "k0", "k1" and so on, up to the number of
					    // keys in the object; a missing key throws JSONException, which ends the
					    // whole loop in the outer catch.
					    for(int i=0;i<jObject.length();i++){
					    	String js =jObject.getString("k"+i);
							JSONObject jo = new JSONObject(js);
							// Only the first count entries are stored; later entries are still
							// parsed but skipped.
							if(i<this.count){
								System.out.println("auto "+i+" "+jo.getString("isbn")+" \n");
								SQLiteDatabase db = DH.getWritableDatabase();
								ContentValues values = new ContentValues();
								values.put("cate_id", 1);
								values.put("isbn", jo.getString("isbn"));
								// Unlike gonext, these inserts do not check for existing rows and
								// write no ModifyLog entry.
								db.insert("MyCateRelation", null, values);
								values.clear();
						    	Log.d("== add activity ===", "auto add MyBookList");
								values.clear();
								values.put("isbn",jo.getString("isbn"));
								values.put("book_name", jo.getString("name"));
								values.put("book_author", jo.getString("author"));
								values.put("book_publish", jo.getString("publish"));
								values.put("book_image", jo.getString("image"));
								values.put("book_rate", jo.getString("rate"));
								// Here reader, preview and grade are read as integers, whereas
								// loadbook reads the same keys as strings.
								values.put("book_reader", jo.getInt("reader"));
								values.put("book_review", jo.getInt("preview"));
								values.put("book_grade", jo.getInt("grade"));
								values.put("join_date", date);
								db.insert("MyBookList", null, values);
							}
					    }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	       
			return null;
	    }
	        
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    }
	    
	    }

	
	/**
	 * Looks up one book by barcode and hands the result to gonext, or reports "err2" when no
	 * usable answer arrives.
	 */
	class loadbook extends AsyncTask<String, Void, String> {
		/**
		 * Becomes true only after every field of the first entry has been parsed.
		 */
		private boolean loadover=false;
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			// The indeterminate dialog is shown on the UI thread before the request and dismissed
			// in onPostExecute.
			dialog = ProgressDialog.show(con, "", "Book Searching...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			String FileURL ="http://www.library-app.example/app/findbook.php"; // Put your  website  URL Here  

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("barcode", isbn));		// post values

			try {
				String sResponse=null ;
				try {
					HttpPost request = new HttpPost(FileURL);
					request.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
				
					if (nameValuePairs != null) {
						// if post values are not null then  add them to the request object
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs,org.apache.http.protocol.HTTP.UTF_8));		    					  
					}


					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = null;
					try {
						response = httpClient.execute(request);
						sResponse = EntityUtils.toString(response.getEntity()); 
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					System.out.println(sResponse);

				}catch (Exception e) {	
					System.out.println("err1");	                        	    
				}
	      				
				if(function.isJson(sResponse)){					
					JSONObject jObject  = new JSONObject(sResponse);
					// Only the first entry, "k0", is used; its value is a JSON string that is
					// parsed again.
					String js =jObject.getString("k0");
					JSONObject jo = new JSONObject(js);
				    book_name=jo.getString("name");
				    book_publish=jo.getString("publish");
				    book_image=jo.getString("image");
				    book_author=jo.getString("author");
				    book_intro=jo.getString("intro");
				    book_grade=jo.getString("grade");
				    book_rate=jo.getString("rate");
				    book_reader=jo.getString("reader");
				    book_preview=jo.getString("preview");
				    book_isbn=jo.getString("isbn");
				    // Any missing key throws before this line, leaving loadover false, so a
				    // partial answer counts as a failure.
				    loadover=true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// On success gonext stores the book and forwards with its own result code; otherwise
			// "err2" is sent.
			if(loadover){
				gonext();
			}else{
				Intent it=new Intent(con,ten_addlist.class);
				it.putExtra("msg", "err2");
				con.startActivity(it);
				((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
				ten.this.finish();
			}		
			// The dialog is dismissed after either navigation has started.
			dialog.dismiss();
		}
	}
	
}
