/*
 * Shows one book passed in through intent extras and lets the user tick or untick the categories
 * it belongs to. onCreate reads every MyCate row into three parallel arrays (id, name, secret
 * flag) and the book's existing MyCateRelation rows into addcate_id, then hands these shared
 * fields to MyAdapter. MyAdapter draws one row per category and writes an insert or a delete on
 * each tap. The arrays must be filled before the adapter is set. A remove-all button deletes every
 * link for the isbn, records it in ModifyLog, may start a database upload, and moves on to the
 * comment screen.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class book_manage extends Activity  {
	private List<View> mListViews;
	private  String isbn;
	private  String book_name;
	private  String book_author;
	private  String book_publish;
	private  String book_image;
	private  String book_isbn;
	/**
	 * Parallel arrays indexed by list position: cate_id[i], cate_name[i] and cate_secret[i]
	 * describe the same MyCate row, in cate_id order.
	 */
	private  String[] cate_id;
	private  String[] cate_name;
	private  String[] cate_secret;
	/**
	 * Category ids linked to this book when onCreate ran; row taps change the checkbox and the
	 * database but leave this array as loaded.
	 */
	private  String[] addcate_id;
	/**
	 * Held so the anonymous listeners and the adapter can pass the activity wherever a Context or
	 * Activity is needed.
	 */
	private Context con = this;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.book_manage);
    DBHelper DH=null;
    
	//get extra
	Intent in = this.getIntent();
	isbn=in.getStringExtra("isbn");
	book_image=in.getStringExtra("book_image");
	book_name=in.getStringExtra("book_name");
	book_author=in.getStringExtra("book_author");
	book_publish=in.getStringExtra("book_publish");
	Log.d(" book_manage isbn ", isbn);	
	
	//action bar
	ActionBar actionBar = this.getActionBar();
	actionBar.setDisplayUseLogoEnabled(true);
	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	actionBar.setCustomView(R.layout.abs_layout3);
	final TextView bartitle=(TextView) findViewById(R.id.bartitle);
	bartitle.setText(R.string.book_title_manage);
	final Button topbtn1 = (Button) actionBar.getCustomView().findViewById(R.id.topbtn1);
	topbtn1.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			onBackPressed();
			overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		}		    
	});	 	 

	ImageView bookimg=(ImageView)findViewById(R.id.imageView2);
	// Only an image value starting with "http" is downloaded, and cached under the book's isbn.
	if(book_image.startsWith("http")){
		new DownloadImageTask(con,bookimg,isbn).execute(book_image);
	}
	TextView bookname=(TextView)findViewById(R.id.textView3);
	bookname.setText(book_name);
	TextView sbookpublish=(TextView)findViewById(R.id.textView5);
	sbookpublish.setText(book_publish);
	TextView sbookauthor=(TextView)findViewById(R.id.textView6);
	sbookauthor.setText(book_author);		
	
	ArrayList<String> id = new ArrayList<String>();
	ArrayList<String> name = new ArrayList<String>();
	ArrayList<String> secret = new ArrayList<String>();
	Cursor cursor;
	DH = new DBHelper(con,2,2);
	// Ordering by cate_id fixes the row order, so position i in the list always maps to the i-th
	// id read here; the cursor is closed before its helper.
	cursor = DH.getReadableDatabase().rawQuery("select cate_id,cate_name,cate_secret from MyCate order by cate_id", null);
	while(cursor.moveToNext())
	{
		id.add(cursor.getString(0));
		name.add(cursor.getString(1));
		secret.add(cursor.getString(2));
	}
	cursor.close();
	DH.close();

	// Converted to fixed arrays because the adapter indexes them by position; an empty MyCate
	// table gives zero-length arrays and an empty list.
	cate_id = id.toArray(new String[id.size()]);
	cate_name = name.toArray(new String[name.size()]);
	cate_secret = secret.toArray(new String[secret.size()]);

	ArrayList<String> addid = new ArrayList<String>();
	DH = new DBHelper(con,2,2);
	// The isbn is bound as a query argument; each cate_id returned marks a category row that will
	// be drawn checked.
	cursor = DH.getReadableDatabase().rawQuery("select cate_id from MyCateRelation where isbn=? order by cate_id",new String[] { isbn });
	while(cursor.moveToNext())
	{
		addid.add(cursor.getString(0));
	}	
	cursor.close();
	DH.close();
	addcate_id = addid.toArray(new String[addid.size()]);	

    ListView lv =(ListView)  findViewById(R.id.listView1);  
	// Set only after all four arrays are filled, since getCount and getView read them directly.
	lv.setAdapter(new MyAdapter(this));	
	
	//comment
	LinearLayout upcom = (LinearLayout) findViewById(R.id.update_comment);	
	// Forwards all five book extras so the comment screen can show the same book; finish() takes
	// this screen off the back stack.
	upcom.setOnClickListener(new View.OnClickListener(){
		 public void onClick(View v) {
			 Intent in = new Intent(con, comment.class);
			 in.putExtra("isbn",isbn);
			 in.putExtra("book_image",book_image);
			 in.putExtra("book_name",book_name);
			 in.putExtra("book_author",book_author);
			 in.putExtra("book_publish",book_publish);
			 con.startActivity(in);
			 ((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);	
			 finish();
		 }
		 
	});		
	
	//relation_del
	Button redel=(Button)findViewById(R.id.booklist_relation_del);
	// Removes every category link for this isbn in one delete, then appends a single ModifyLog row
	// holding the table name, the current epoch milliseconds as text and the action D.
	redel.setOnClickListener(new View.OnClickListener(){
		 public void onClick(View v) {
			 DBHelper DH2 = new DBHelper(con,2,2);
			 SQLiteDatabase db2 = DH2.getWritableDatabase();
			 db2.delete("MyCateRelation", "isbn=?", new String[] { isbn });
		     ContentValues cv2 = new ContentValues();
		     String date = String.valueOf(System.currentTimeMillis());
		     cv2.put("table_name", "MyCateRelation");
		     cv2.put("time", date);
		     cv2.put("act", "D");
		     db2.insert("ModifyLog", null, cv2); 	 			 		          
		     DH2.close();	
		     
		     //upload database
		 	 DBHelper DHU=null;
		     DHU = new DBHelper(con,1,1);
		 	 String uploadFile = con.getDatabasePath("MyBook.db").getPath();
		 	 String actionUrl = "https://www.readerapp.example/app/dbupload.php";
		     
		 	 // Takes the one active profile with the highest listnum, the LIMIT value being bound
		 	 // as the string "1". Without such a row, or when the database file is absent, no
		 	 // upload starts.
		 	 Cursor cursorU = DHU.getReadableDatabase().rawQuery("select fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?",new String[] {"1"});
		 	 if(cursorU.moveToNext()){		
		 		 File f = new File(uploadFile);
		 		 if(f.exists()){      		 		 		 
		 			 // Receives the database path plus the profile's fbuid, email and checkcode;
		 			 // the task runs asynchronously, so the toast and navigation below do not wait
		 			 // for it.
		 			 uploaddb t = new uploaddb(con,uploadFile,cursorU.getString(0),cursorU.getString(1),cursorU.getString(2));
					 t.execute(actionUrl);  
		 		 }
		 	 }	
		 	 cursorU.close();
		     Toast.makeText(con,R.string.book_manage_del_succ, Toast.LENGTH_SHORT).show();	
		     // Only the isbn is forwarded here, whereas the comment button above sends all five
		     // book extras.
		     Intent in = new Intent(con, comment.class);
			 in.putExtra("isbn",isbn);
			 con.startActivity(in);
			 ((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
			 finish();	
		 }
	});		 	
	
  }   
 
  //Adapter
  private class MyAdapter extends BaseAdapter {
       private List<Item> items = new ArrayList<Item>();
       private LayoutInflater inflater;
       private Context context;
       
       /**
        * Constructor
        */
       public MyAdapter(Context c) {
    	   inflater = LayoutInflater.from(c);
    	   context = c;
       }

       
       public int getCount() {
           // The row count follows cate_name, so all three category arrays must have the same
           // length.
           return cate_name.length;
       }
       /**
        * Both the item and its id are just the position; callers index the arrays with it.
        */
       public Object getItem(int position) {
           return position;
       }
       public long getItemId(int position) {
           return position;
       }
       public View getView(final int position, View convertView, ViewGroup parent) {

           // A new row is inflated on every call and convertView is ignored, so each row's look
           // comes only from the arrays and addcate_id.
           final RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.book_manage_item, parent, false);
           
           final TextView catename=(TextView) v.findViewById(R.id.textView1); 
           catename.setText(cate_name[position]);
           ImageView secret=(ImageView) v.findViewById(R.id.imageView1);
           // The lock icon is shown only when the whole flag equals Y.
           if(cate_secret[position].matches("Y")){
        	   secret.setVisibility(View.VISIBLE); 
           }
           View v1 = v.findViewById(R.id.view1);
           // Hides the divider under the last row; with three categories, only position 2 loses
           // it.
           if(position==(cate_name.length-1)){
        	   v1.setVisibility(View.GONE); 
           }           
           final RelativeLayout rr = (RelativeLayout)v.findViewById(R.id.rr);        
           final CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
           final int ii = position;
           // Linear search of the loaded links; a linked category gets the highlight background,
           // darker text and a ticked box, others keep the layout's default look.
           if(Arrays.asList(addcate_id).contains(cate_id[position])){ 
        	   rr.setBackgroundColor(Color.parseColor("#f8f8f8"));
        	   catename.setTextColor(Color.parseColor("#333333"));	    
        	   cb.setChecked(true);     	            	   
           }else{
        	   cb.setChecked(false);
           }
           
           // The whole row is the click target and the checkbox state picks the action: checked
           // deletes the (cate_id, isbn) link and restores the plain colours, unchecked inserts
           // the link and applies the highlight, so the box and the database flip together.
           v.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
            	   Log.d("== bm ===", "click ");             
            	   if(cb.isChecked()){
            		   DBHelper DH2 = new DBHelper(con,2,2);
            		   SQLiteDatabase db2 = DH2.getWritableDatabase();
            		   db2.delete("MyCateRelation", "cate_id=? AND isbn=?", new String[] { cate_id[ii],isbn });
            		   DH2.close();
            		   cb.setChecked(false);    
            		   Log.d("== bm ===", "false ");                      		   
            		   catename.setTextColor(Color.parseColor("#8e98a5"));	          		   
            		   rr.setBackgroundColor(Color.parseColor("#ffffff"));       	    		            		   
            	   }else{
		            DBHelper DH2 = new DBHelper(con,2,2);
					SQLiteDatabase db2 = DH2.getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("cate_id", cate_id[ii]);
					cv.put("isbn", isbn);
					db2.insert("MyCateRelation", null, cv);
		    		DH2.close();   
            		cb.setChecked(true);
            		Log.d("== bm ===", "true ");
             	    catename.setTextColor(Color.parseColor("#333333"));	          		   
             	    rr.setBackgroundColor(Color.parseColor("#f8f8f8"));          		   		           		                		                     		
            	   } 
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

}
