/*
 * Shows the categories from the local MyCate table as a grid of buttons, plus one trailing button
 * that opens the category editor, and files the book named by the "isbn" extra into the category
 * the user taps. A tap inserts a MyCateRelation row, then a loadbook task posts the isbn to a
 * remote lookup. When the reply parses, the book's details go into MyBookList, a ModifyLog row is
 * written, the database file is uploaded if an account profile exists, and control returns to the
 * book screen. If the reply cannot be stored, the relation row is deleted again. The parallel
 * arrays items, secret and cate_id are filled once in onCreate and read by grid position.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class booklist extends Activity {
	private Context con = this;
	/**
	 * items, secret and cate_id run in parallel by grid position. items and secret carry one extra
	 * last entry for the add button, so cate_id is one shorter and is only read at positions
	 * before the last.
	 */
	private String items[],secret[],cate_id[], isbn;
	
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.booklist);
	        Intent intent = getIntent();
	    	// The isbn is passed on in every intent this screen starts, so the book screen, the
	    	// editor and a rebuilt list all keep the same book.
	    	isbn = intent.getStringExtra("isbn");
    		Log.d("== booklist activity ===", "getisbn:"+isbn);
	        
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayUseLogoEnabled(true);
			// DISPLAY_SHOW_CUSTOM on its own makes the action bar show only abs_layout3, whose
			// topbtn1 serves as the back control.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.abs_layout3);
			TextView t=(TextView) findViewById(R.id.bartitle);
			t.setText(R.string.book_title4);
			Button topbtn1 = (Button)actionBar.getCustomView().findViewById(R.id.topbtn1);
			// topbtn1 does the same as onBackPressed: it opens the book screen with the isbn,
			// plays the flip animation and finishes this screen so it is not left on the stack.
			topbtn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(con, book.class);
					intent.putExtra("isbn", isbn);
					con.startActivity(intent);
					((Activity)con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
					finish();
	        		Log.d("== booklist activity ===", "back ");
				}
			});
			
			ArrayList<String> itemArrayList = new ArrayList<String>();
			ArrayList<String> secretArrayList = new ArrayList<String>();
			ArrayList<String> cate_idsecretArrayList = new ArrayList<String>();

			DBHelper DH = new DBHelper(con, 2, 2);
			SQLiteDatabase db = DH.getReadableDatabase();
			Cursor cursor;

			// Only rows with cate_id above 0 and a cate_status other than "D" are listed, in the
			// order the query returns them.
			cursor = db.rawQuery("select cate_name,cate_secret,cate_id from MyCate where cate_id>? and cate_status!=?", new String[] {"0","D"});
			while (cursor.moveToNext()) {
				itemArrayList.add(cursor.getString(0));
				secretArrayList.add(cursor.getString(1));
				cate_idsecretArrayList.add(cursor.getString(2));
			}
			DH.close();
			
			// Appending the add-button label and "N" after the query rows makes that button the
			// last cell. For example, with 3 categories items has length 4, position 3 is the add
			// button, and cate_id has length 3.
			itemArrayList.add(getString(R.string.booklist_btnf));
			secretArrayList.add("N");
			
			items = itemArrayList.toArray(new String[itemArrayList.size()]);
			secret = secretArrayList.toArray(new String[secretArrayList.size()]);
			cate_id = cate_idsecretArrayList.toArray(new String[cate_idsecretArrayList.size()]);
			
			GridView grid = (GridView) findViewById(R.id.gridView1);
			// simple_list_item_1 only satisfies the ArrayAdapter constructor, because getView
			// builds its own Buttons and never calls super.getView.
			grid.setAdapter(new booklistAdapter(this,
			android.R.layout.simple_list_item_1, items));
		    
		
	}
	   // 設置上下左右的待動畫載入
	   @Override
	   public void onBackPressed() {
		   // super is not called. Back always goes explicitly to the book screen with the isbn
		   // instead of returning to whatever started this screen.
		   Intent intent = new Intent(con, book.class);
		   intent.putExtra("isbn", isbn);
		   con.startActivity(intent);
		   
		   ((Activity)con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		   finish();
	       return;
	   }

	   @Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       super.onActivityResult(requestCode, resultCode, data);
	       // booklist_edit is the only activity started for a result here. On RESULT_OK this
	       // screen restarts itself so that onCreate queries again and the grid shows the edited
	       // categories. requestCode is not checked.
	       if( resultCode == RESULT_OK ){
	       Intent intent = new Intent(this, booklist.class);
	       intent.putExtra("isbn", isbn);
	       startActivity(intent);
	       finish();
	       }
	   }
	   
		private class booklistAdapter extends ArrayAdapter<String> implements ListAdapter {
			private Context context;
			private String[] theItems;
			
			booklistAdapter(Context context, int textViewResourceId,
					String[] theItems) {
				super(context, textViewResourceId, theItems);
				this.context = context;
				this.theItems = theItems;
			}
			
			@SuppressWarnings("null")
			public View getView(int position, View convertView, ViewGroup parent) {
					// The cast value is overwritten at once, so every call builds a new Button and
					// recycled views are never reused.
					Button btn = (Button)convertView;;
					btn = new Button(context);
					// Each cell is a 100dp square, converted to pixels for this device.
					AbsListView.LayoutParams layoutparams = new AbsListView.LayoutParams(function.dpToPx(context, 100),function.dpToPx(context, 100));
					btn.setLayoutParams(layoutparams);
					if( position == (theItems.length - 1)){//表單最後一個item
						btn.setBackgroundResource(R.drawable.booklistbtn_dash);
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(con, booklist_edit.class);
								
								intent.putExtra("isbn", isbn);
								// Request code 1. The editor's result comes back in
								// onActivityResult, which rebuilds the list.
								startActivityForResult(intent,1);
								
								((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
								
							}
						});
					}else{//不是最後一個item
						btn.setBackgroundResource(R.drawable.booklistbtn);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
			    	    		Log.d("== booklist activity ===", "sav isbn:"+isbn+" to:"+position);
								DBHelper DH= new DBHelper(con,2,2);
								SQLiteDatabase db=DH.getReadableDatabase();
								// This is a duplicate check. If the book is already in this
								// category, only a toast is shown and nothing is inserted or
								// fetched.
								Cursor cursor = db.rawQuery("select cate_id from MyCateRelation where cate_id=? and isbn=?", new String[]{cate_id[position],isbn});
								if(cursor.moveToNext())
								{
						   			Toast.makeText(con,R.string.hasaddbooklist, Toast.LENGTH_SHORT).show();
								}
								else
								{
									SQLiteDatabase db2=DH.getWritableDatabase();
									ContentValues values = new ContentValues();
									values.put("cate_id",cate_id[position]);
									values.put("isbn",isbn);
									// The relation row is written before the network lookup, so it
									// already exists while the request runs. onPostExecute removes
									// it if the book details cannot be stored.
									db2.insert("MyCateRelation", null, values);
									
									// the book is looked up off the UI thread and stored when the reply is in
									new loadbook(){
									  // This runs on the UI thread after doInBackground. Calling
									  // super first dismisses the progress dialog.
									  protected void onPostExecute(String result) {
									    super.onPostExecute(result);
									DBHelper DH= new DBHelper(con,2,2);
									SQLiteDatabase db2=DH.getWritableDatabase();
									ContentValues values = new ContentValues();
									Cursor cursor;
									Intent intent;
									boolean stored = false;
									try {
									JSONObject jObject = null;
									// Only a JSON reply goes on. Its "k0" value is itself a JSON
									// string that is parsed a second time for the fields. Any
									// missing key throws JSONException, which leaves stored false.
									if(function.isJson(result)==true)
									{ 
										jObject = new JSONObject(result);
										String js = jObject.getString("k0");
										JSONObject jo = new JSONObject(js);
										
	            						String book_name = jo.getString("name");
	            						String book_publish = jo.getString("publish");
	            						String book_image = jo.getString("image");
	            						String book_author = jo.getString("author");
	            						String book_intro = jo.getString("intro");
	            						String book_grade = jo.getString("grade");
	            						String book_rate = jo.getString("rate");
	            						String book_reader = jo.getString("reader");
	            						String book_preview = jo.getString("preview");
	            						String book_isbn = jo.getString("isbn");
	            						

	            						// join_date is stored as epoch milliseconds in string
	            						// form.
	            						String date = String.valueOf(System.currentTimeMillis());
										values.clear();
				                        values.put("isbn", isbn);
				                        values.put("book_name", book_name);
				                        values.put("book_author", book_author);
				                        values.put("book_publish", book_publish);
				                        values.put("book_image", book_image);
				                        values.put("book_rate", book_rate);
				                        values.put("book_reader", book_reader);
				                        // The reply's "preview" value is stored in the book_review
				                        // column.
				                        values.put("book_review", book_preview);
				                        values.put("book_grade", book_grade);
				                        values.put("join_date", date);
				                        db2.insert("MyBookList", null, values);
				                        stored = true;
									}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// without the book's row the list entry is taken back and the add fails
									if(!stored){
										db2.delete("MyCateRelation", "cate_id=? and isbn=?", new String[]{cate_id[position],isbn});
										DH.close();
										Toast.makeText(con,R.string.errmsg4, Toast.LENGTH_SHORT).show();
										return;
									}
									//update modifylog
				                    values.clear();
				                    // ModifyLog records an insert, act "I", on MyCateRelation with
				                    // the current time.
				                    String date = String.valueOf(System.currentTimeMillis());
				                    values.put("table_name","MyCateRelation");
				                    values.put("time",date);
				                    values.put("act","I");
				                    db2.insert("ModifyLog", null, values);
				                    DH.close();
				                    
				                    //upload db
									DH = new DBHelper(con, 1, 1);
									String uploadFile = con.getDatabasePath("MyBook.db").getPath();
									String actionUrl = "https://www.shelfhost.example/app/dbupload.php";
									cursor = DH.getReadableDatabase().rawQuery("select fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?", new String[]{"1"});						           	 
									 if(cursor.moveToNext()){//有帳號
								           	 File fs = new File(uploadFile);	
								           	 // The MyBook.db file is uploaded only when an active
								           	 // profile exists and the file is on disk. The upload
								           	 // runs as its own task with that profile's fbuid,
								           	 // email and checkcode.
								           	 if(fs.exists()){			   
												uploaddb t = new uploaddb(con,uploadFile, cursor.getString(0), cursor.getString(1), cursor.getString(2));
												t.execute(actionUrl);
								           	 }
									}
									cursor.close();
				                    
									// The success toast shows whether or not an upload started,
									// because the upload finishes later on its own.
									Toast.makeText(con,R.string.addbooklistsucc, Toast.LENGTH_SHORT).show();
									
					    		    intent = new Intent(con, book.class);
									intent.putExtra("isbn", isbn);
					    		    con.startActivity(intent);
					    		   
					    		    ((Activity)con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
					    		    finish();
									DH.close();
									  }
									}.execute();
								}
								// These close right after execute() returns, before the task's
								// onPostExecute runs, which is why that callback opens its own
								// helper.
								cursor.close();
								DH.close();
							}
						});
					}
            		btn.setTextColor(Color.parseColor("#676f79"));
            		btn.setTextSize(16);
            		btn.setText(theItems[position]);
            		
            		// A secret value of "Y" adds a lock icon. The add button's secret is "N", so
            		// it is never locked.
            		Log.d("== booklist ===", "bl"+position+" :"+secret[position]);
            		if(secret[position].matches("Y")) {
            			function.set_button_Drawable_center(con, btn, R.drawable.icon_lock, 3);
					}
            		
				return btn;
			}
		}

		
		/**
		 * Posts the current isbn as the "barcode" form field and returns the reply body, or null
		 * if the request fails.
		 */
		class loadbook extends AsyncTask<String, Void, String> {
			private ProgressDialog dialog = null; 
			protected void onPreExecute() {  
		        // An indeterminate progress dialog stays up until onPostExecute dismisses it.
		        dialog = ProgressDialog.show(con, "", "Book Adding...", true);  
		    }  
		
		    protected String doInBackground(String... params) {
		    	String FileURL="http://www.shelfhost.example/app/findbook.php";
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1); 
				nameValuePairs.add(new BasicNameValuePair("barcode", isbn));
                String sResponse = null;
                try {
               	 HttpClient httpClient = new DefaultHttpClient();
                    HttpPost request = new HttpPost(FileURL);
                    	        	request.addHeader("User-Agent",
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

                    if(nameValuePairs != null)
                        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));                
                    httpClient = new DefaultHttpClient();             
                    try {
                   	 // A protocol or IO failure leaves sResponse null, and that null is what
                   	 // onPostExecute receives.
                   	 HttpResponse response = httpClient.execute(request);
                    sResponse = EntityUtils.toString(response.getEntity());                    
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.out.println(sResponse);
               	 } catch (Exception ex) {
						System.out.println("err1");
					}                                                                           
                     return sResponse;
		    }
		
		    protected void onPostExecute(String result) {  
		        // Subclasses that override onPostExecute must call super, or this dialog stays on
		        // screen.
		        dialog.dismiss();  
		    }  			
		}

	    
	}
