/*
 * Adds a new reading-list category or edits an existing one, keeping each change in the MyCate
 * table and recording it in ModifyLog. onCreate reads the "cate_id" extra: when it is null the
 * screen starts empty and saving inserts a row, otherwise the row's name and secret flag are
 * loaded and saving updates it. The switch changes the in-memory secret flag, which is written
 * only when the save button is pressed. Editing and deleting lead back to the personal screen,
 * while a new category is handed back to the caller as a result.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class booklist_edit extends Activity{
	
	/**
	 * Read from the launching intent and only logged in the code shown.
	 */
	private String isbn;
	/**
	 * Null means a new category is being created; otherwise it is the id of an existing MyCate row
	 * and decides the title, the preloading, the update branch and whether delete works.
	 */
	private String cate_id;
	private String cate_name;
	/**
	 * Assigned only here, so every insert and update writes "S".
	 */
	private String cate_status="S";
	/**
	 * Holds "Y" or "N"; starts as "N" for a new category, is replaced by the stored value when
	 * editing, and then follows the switch.
	 */
	private String cate_secret="N";
	private EditText edittext;
	/**
	 * The activity itself, used as a Context and also cast back to Activity to set transition
	 * animations.
	 */
	private Context con=this;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_edit);
        
        Intent in = getIntent();
        this.isbn = in.getStringExtra("isbn");
        this.cate_id = in.getStringExtra("cate_id");
        Log.d( "== booklistedit activity ===", "getisbn:"+isbn);
        Log.d( "== booklistedit activity ===", "getcate_id:"+cate_id);
        
        ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		
		TextView bartitle= (TextView) findViewById(R.id.bartitle);
		if(cate_id==null){
			bartitle.setText(R.string.book_title4_1);	
		}else
			bartitle.setText(R.string.book_title4_2);
		
        //取得ActionBar中自訂的View
  		View view2 = actionBar.getCustomView();
		
		// Top bar BACK button
		Button topbtn1 = (Button)view2.findViewById(R.id.topbtn1);
		// Back always starts the personal screen and finishes, rather than returning to whatever
		// screen launched this one.
		topbtn1.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			Intent bcintent= new Intent(booklist_edit.this,personal.class);
    			con.startActivity(bcintent);
    			((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
    			finish();
    			}
    		});
		
		// input, switch
        edittext =(EditText) findViewById(R.id.edittext1);
        Switch sw = (Switch) findViewById(R.id.switch1);
        LinearLayout bl = (LinearLayout) findViewById(R.id.booklist);
        Button del = (Button) findViewById(R.id.button_del);
        Button send = (Button) findViewById(R.id.button_add);
        
        if(this.cate_id!=null){
        	//get my cate
    		DBHelper DH = new DBHelper(con,2,2);
    		// At most one row is read; if the id matches nothing, the defaults stay and the
    		// book-list link and delete button keep the visibility set by the layout.
    		Cursor cursor = DH.getReadableDatabase().rawQuery("select cate_name,cate_secret from MyCate where cate_id=? limit 1", new String[]{cate_id});
    		if (cursor.moveToNext()){
    			cate_name=cursor.getString(0);
    			cate_secret=cursor.getString(1);
    			edittext.setText(cate_name);
    			// The switch listener is only attached further down, so this setChecked call does
    			// not fire it; cate_secret already holds the stored value.
    			if(cate_secret.matches("Y")){
    				sw.setChecked(true);
    			}else
    				sw.setChecked(false);
    			bl.setVisibility(View.VISIBLE);
    			del.setVisibility(View.VISIBLE);
    		}
    		cursor.close();
    		DH.close();
    		// The id must parse as an integer. For "2" both save and delete are hidden, which
    		// overrides the delete visibility set above, so that category cannot be renamed or
    		// removed here; "4" keeps both.
    		if(Integer.valueOf(this.cate_id)<=3){
    			send.setVisibility(View.GONE);
    			del.setVisibility(View.GONE);	
    		}
        }

        
        
        bl.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			// Opens the books in this category, passing the same id on.
    			Intent intent = new Intent(con, booklist_books.class);
        		intent.putExtra("cate_id", cate_id);
        		con.startActivity(intent);
        		((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
    			}
    		});
        
        
        send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				cate_name=edittext.getText().toString();
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
				// Taking focus away and then allowing touch focus again drops focus from the field
				// while still letting a tap return to it.
				edittext.setFocusable(false);
				edittext.setFocusableInTouchMode(true);
				// An empty pattern matches only empty text, so "" is rejected but "  " is saved.
				if(cate_name.matches("")){
					Toast.makeText(con, R.string.booklisterr, Toast.LENGTH_SHORT).show();
				}else{
					if(cate_id!=null){
						//update mycate
			    		DBHelper DH = new DBHelper(con,2,2);
						SQLiteDatabase db = DH.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("cate_name", cate_name);
						values.put("cate_status", cate_status);
						values.put("cate_secret", cate_secret);
						db.update("MyCate", values, "cate_id=?", new String[] { cate_id });
						//modifylog
						values.clear();
						// Time is stored as a string of epoch milliseconds.
						String date = String.valueOf(System.currentTimeMillis());
						values.put("table_name", "MyCate");
						values.put("time", date);
						values.put("act", "U");
						db.insert("ModifyLog", null, values);
						DH.close();
						Intent bcintent= new Intent(booklist_edit.this,personal.class);
		    			con.startActivity(bcintent);
		    			((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		    			finish();
						
					}else{
						//insert mycate
			    		DBHelper DH = new DBHelper(con,2,2);
						SQLiteDatabase db = DH.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("cate_name", cate_name);
						values.put("cate_status", cate_status);
						values.put("cate_secret", cate_secret);
						// The inserted values carry no cate_id.
						db.insert("MyCate", null, values);
						//modifylog
						values.clear();
						String date = String.valueOf(System.currentTimeMillis());
						values.put("table_name", "MyCate");
						values.put("time", date);
						values.put("act", "I");
						db.insert("ModifyLog", null, values);
						DH.close();
						Log.d( "== booklistedit activity ===", "sav ");
						// A new category is reported back with RESULT_OK and "Result" = "success"
						// instead of starting the personal screen.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("Result", "success");
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
						
		    			// Called after finish() so the closing animation uses these flip
		    			// transitions.
		    			overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
						
						
					}
					
				}
			}
        });
        
        
        del.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Deleting only applies to an existing category.
				if(cate_id!=null){
		    		DBHelper DH2 = new DBHelper(con,2,2);
					SQLiteDatabase db = DH2.getWritableDatabase();
					db.delete("MyCate","cate_id=?", new String[] { cate_id });
					// The category's MyCateRelation rows are removed along with it, and then one
					// "D" entry is logged.
					db.delete("MyCateRelation","cate_id=?", new String[] { cate_id });
					//modifylog
					ContentValues values = new ContentValues();
					String date = String.valueOf(System.currentTimeMillis());
					values.put("table_name", "MyCate");
					values.put("time", date);
					values.put("act", "D");
					db.insert("ModifyLog", null, values);
					DH2.close();
	    			Toast.makeText(con, R.string.booklist_edit_del_succ, Toast.LENGTH_SHORT).show();
					Intent bcintent= new Intent(booklist_edit.this,personal.class);
	    			con.startActivity(bcintent);
	    			((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
	    			finish();

				}
				
			}
        	
        });
        
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
       	 	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if(isChecked){
        			// Only the field changes here; the database sees it on the next save.
        			cate_secret="Y";
        		}else
        			cate_secret="N";
        			
        	}
        });
	}

}
