/*
 * Runs the home screen. It fills the pager with book lists through loadlist and wires the bottom
 * buttons to the barcode camera, keyboard entry and personal screens. It then reads the active
 * profile's uid and checkcode from the local profile table and, when online, sends them to a
 * notice-count endpoint. The reply sets nums and shownums, which loadData reads each time the
 * options menu is built to put a badge on the RefreshActionItem. Because the reply can come before
 * or after the menu exists, it only asks for a menu rebuild once mRefreshActionItem is set.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*首頁*/
public class Main extends SherlockFragmentActivity implements RefreshActionItem.RefreshActionListener {
	
	/**
	 * The activity itself, used as the context in listeners and cast back to Activity for the
	 * transition animations, which works only because it is this activity.
	 */
	private Context con=this;
	/**
	 * Shared by several click listeners; each click overwrites it before starting its screen.
	 */
	private Intent bcintent;
	private Random r = new Random();
	private Menu mainMenu;
	private static Bundle mBundle;
	/**
	 * Stays null until onCreateOptionsMenu runs, so the network reply and the badge methods depend
	 * on the menu having been built.
	 */
	private RefreshActionItem mRefreshActionItem;
	
	/**
	 * shownums starts true, so the badge shows unless the server reports zero or the device is
	 * offline; renums is set when the refresh button opens settings.
	 */
	private boolean shownums=true,renums=false;
	/**
	 * uid and checkcode come from the newest active profile row; nums is the server's count kept
	 * as a string.
	 */
	private String checkcode,uid,nums;
	
	private static final int PICK_BARCODE = 3;//條碼
	 private String barcode;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		//memory
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		Log.d("TAG", "Max memory is " + maxMemory + "KB");		
		ActionBar abar = getActionBar();
		abar.setDisplayUseLogoEnabled(true);
		// setDisplayOptions with one flag replaces every earlier display flag, so only the custom
		// view inflated from abs_layout is shown.
		abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		abar.setCustomView(R.layout.abs_layout);
		TextView bartitle=(TextView)findViewById(R.id.bartitle);
		bartitle.setText("+BOOK");
		
		
		//=== get book list ===		
	       ViewPager pager = (ViewPager) findViewById(R.id.pager);		    
	       FragmentManager fm = getSupportFragmentManager();
	       // The pager and the support fragment manager are handed to loadlist, which runs as a
	       // task when executed.
	       loadlist newloadlist = new loadlist(con,pager,fm,true);	    
		   newloadlist.execute();
		//=== get book list  ===		   
		 
		Button addbtn=(Button)findViewById(R.id.button2);
		// The add panel starts hidden; the add and barcode buttons below both open camerabarcode
		// with from set to book.
		final LinearLayout addLL=(LinearLayout)findViewById(R.id.addLL);
		addLL.setVisibility(View.GONE);
		addbtn.setOnClickListener(new View.OnClickListener() {					
										public void onClick(View arg0) { 	
											Intent intent = new Intent (con,camerabarcode.class);
											intent.putExtra("from","book");											
											con.startActivity(intent);					
											((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);											      
										  }			  	             
											});
		
		Button barcodebtn=(Button)findViewById(R.id.button5);
		barcodebtn.setOnClickListener(new View.OnClickListener() {					  
									  	public void onClick(View arg0) { 	
											Intent intent = new Intent (con,camerabarcode.class);
											intent.putExtra("from","book");
											con.startActivity(intent);					
											((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);											      
									    }			  	             
										 });
		
		Button keyboardbtn=(Button)findViewById(R.id.button4);
		keyboardbtn.setOnClickListener(new View.OnClickListener(){							
											public void onClick(View v)
											{
												bcintent = new Intent(Main.this,keyboard.class);
												con.startActivity(bcintent);
												((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);											
											}
										 });		
	
		Button personalbtn=(Button)findViewById(R.id.button3);
		personalbtn.setOnClickListener(new View.OnClickListener(){							
											public void onClick(View arg0) 
								{
									bcintent = new Intent(Main.this,personal.class);
									con.startActivity(bcintent);
									((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
										
								}
												    });
	
		Button mainbtn=(Button)findViewById(R.id.button1);
		// Only the main button gets this background.
		mainbtn.setBackgroundResource(R.drawable.function_view_fbk);
		com.actionbarsherlock.app.ActionBar ab=getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);		
		 
 	//===============get user id======================================	   
	      DBHelper DH = new DBHelper(con,1,1);	    	
	      SQLiteDatabase db=DH.getReadableDatabase();
	      // Picks the active profile with the highest listnum; the limit is bound as the string
	      // "1", so at most one row returns.
	      String rawQuery = "select uid,checkcode from profile where status = 'Y' order by listnum desc limit ?";
			Cursor cursor = db.rawQuery(rawQuery, new String[] {"1"});
	    	// Column 0 is uid and column 1 is checkcode, in the order of the select list.
	    	if(cursor.moveToNext()){
	    		checkcode=cursor.getString(1);	    	
	    		uid=cursor.getString(0);  		
	    	}			
		else
			{
				// With no active profile the user is sent to first, and onCreate stops below once
				// the cursor and helper are closed.
				bcintent = new Intent(Main.this,first.class);			
				con.startActivity(bcintent);
				finish();			
			}	    	
			cursor.close();
			DH.close();	 
			// After finish() in the no-profile branch, this stops onCreate, so the request below
			// is never sent with a null uid.
			if(isFinishing()) return;
		//===============get user id======================================
	    	
	    //===============get nums====================================

			boolean isonl=checkInternet.isOnline(con);
			  // Only an online device asks for the count.
			  if(isonl==true)
			   {
		    	String FileURL = "https://books.example/app/getnoticnt.php";
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1); 
		    	nameValuePairs.add(new BasicNameValuePair("u", uid));
		    	nameValuePairs.add(new BasicNameValuePair("cc", checkcode));	    	
		        // The anonymous subclass of getFile handles the reply in onPostExecute after
		        // calling the parent's version first.
		        new getFile(this,this,FileURL,nameValuePairs){
		          protected void onPostExecute(String sResponse) {
		            super.onPostExecute(sResponse);
			    JSONObject jObject;			   
				try {
					// The reply comes after onCreate; the menu, once built, is built again so
					// that loadData shows the settled nums and shownums. A failed request or
					// unreadable JSON is only printed, and both fields stay as they were.
					  if(function.isJson(sResponse))
					  {
						  jObject = new JSONObject(sResponse);
						  // matches takes a regex against the whole string, so suc must be exactly
						  // "suc".
						  if(jObject.getString("suc").matches("suc"))
						  {
							  nums=jObject.getString("nums");
							  // nums must be an integer string: "0" turns the badge off, while "3"
							  // leaves shownums true and the badge shows 3.
							  if(Integer.valueOf(nums)==0)
							  {
								  shownums=false;
							  }							  
						  }
					  }			  
				} catch (JSONException e) {
					e.printStackTrace();
				}    
				if(mRefreshActionItem!=null) supportInvalidateOptionsMenu();
		          }
		        }.execute();
			   }
			  else
			  {
				  // Offline there is no count, so loadData will show no badge.
				  shownums=false;
				  
			  }
	    	
    }
    
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}    
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
	    // The tmore item's action view must be a RefreshActionItem, or the cast below fails.
	    final MenuItem item = menu.findItem(R.id.tmore);

        mRefreshActionItem = (RefreshActionItem) item.getActionView();
        mRefreshActionItem.setMenuItem(item);
        mRefreshActionItem.setRefreshActionListener(this);
          // Runs after the listener is set and again on every rebuild that the network reply
          // requests.
          loadData();
		return super.onCreateOptionsMenu(menu);
		
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled and nothing else is done, including the home-up button
        // enabled in onCreate.
        return true;        
        
    }
	
	/**
	 * Shared entry to the book screen, also called from MyFragment; con must be an Activity
	 * because of the cast for the animation.
	 */
	public static void gobook(String isbn,Context con){
		  Log.d("== Main activity ===", "OnClick called "+ isbn);
		  Intent intent = new Intent (con,book.class);
		  intent.putExtra("isbn",isbn);
		  con.startActivity(intent);
		  ((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);		  

	}	
	
    private void loadData() {
        // If the reply has not arrived yet, shownums is still true and nums is still null, and
        // that null is what is passed.
        if (shownums) {
            mRefreshActionItem.showBadge(nums);
        }
    }

    @Override
    public void onRefreshButtonClick(RefreshActionItem sender) {
    	// Marks the count for reloading, then the refresh button opens the settings screen.
    	renums=true;    	
    	Intent bcintent = new Intent(con,setting.class);
		con.startActivity(bcintent);
		((Activity)con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);    	
    }    

  

	/**
	 * These badge helpers need the menu to have been built first, since mRefreshActionItem is null
	 * before that.
	 */
	public void showDefaultBadge(View v) {
        mRefreshActionItem.showBadge();
    }

    public void showNumericBadge(View v) {
        mRefreshActionItem.showBadge("17");

    }    
    
    public void hideBadge(View v) {
        mRefreshActionItem.hideBadge();

    }    
    
 	@Override
 	protected void onPause() {
 		super.onPause();
 	}

 	@Override
 	protected void onResume() {
 		super.onResume();
 	}
	@Override
	public void onBackPressed() {
		// Back asks for confirmation: yes starts the launcher home screen in a new task without
		// finishing this activity, and no, having a null listener, only closes the dialog.
		new AlertDialog.Builder(Main.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.sysmsg)
		.setMessage(R.string.closeapp)
		.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Intent intent = new Intent(Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_HOME);									
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent); 
								}
							}).setNegativeButton(R.string.no,null).show();
	}

}
