/*
 * Runs the settings screen: it shows the active profile's nickname and avatar and a badge with the
 * unread notice count. It also opens the service, notice setting, notice and request screens, and
 * handles sign-out. onCreate reads uid and checkcode from the newest active profile row. The
 * loadnotice task uses those two values on every run, from onCreate and from each onResume, to
 * fetch the count. That task's background step writes nums, and its onPostExecute reads it to show
 * or hide the badge. Sign-out closes the Facebook session and starts an upload of the local
 * database file. It then marks every profile inactive and returns to Main.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class setting extends Activity {
	private Context con = this;
	private TextView notice_num;
	/**
	 * uid and checkcode are set once in onCreate; nums is written on loadnotice's worker thread
	 * and read in its onPostExecute.
	 */
	private String uid,nums,checkcode;
	/**
	 * Static, so its value is shared by every instance of this screen; it is set to true before
	 * the notice screens open.
	 */
	private static boolean showdialog=false;
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        //about actionbar
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	actionBar.setCustomView(R.layout.abs_layout3); 
    	((TextView)this.findViewById(R.id.bartitle)).setText(R.string.book_title_setting);
    	Button topbtn1=(Button)actionBar.getCustomView().findViewById(R.id.topbtn1);	
    	topbtn1.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
				setting.this.onBackPressed();
    			overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
    			Log.d("== book activity ===", "back ");
			}
    		});
        //define variable
    	final TextView uname=(TextView)findViewById(R.id.textView2);
    	final ImageView uimg=(ImageView)findViewById(R.id.imageView1);
        DBHelper DH=new DBHelper(con,1,1);
    	SQLiteDatabase db=DH.getReadableDatabase();
		// Same selection as the other screens: the active profile with the highest listnum,
		// limited to one row.
		Cursor cursor=db.rawQuery("select nick,imgpath,uid,checkcode from profile where status = 'Y' order by listnum desc limit ?", new String[]{"1"});
		if(cursor.moveToNext()){
			checkcode = cursor.getString(3);
			uid=cursor.getString(2);
			uname.setText(cursor.getString(0));
			// The avatar download starts only when the stored image path is not null, and it fills
			// uimg asynchronously.
			if(cursor.getString(1)!=null){
				new DownloadImageTask(con,uimg,uid).execute(cursor.getString(1));
			}
		}
		cursor.close();
		DH.close();
        notice_num=(TextView)findViewById(R.id.textView8);
        // On a fresh start onResume follows onCreate, so two count requests run back to back.
        new loadnotice().execute();
        RelativeLayout service_zone=(RelativeLayout)findViewById(R.id.service_zone);
        service_zone.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
		    	Intent bcintent = new Intent(setting.this,service.class);
			    	con.startActivity(bcintent);
			    	((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
        RelativeLayout notice_setting_zone=(RelativeLayout)findViewById(R.id.notice_setting_zone);
        notice_setting_zone.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
			showdialog = true;
		    	Intent bcintent = new Intent(setting.this,notice_setting.class);
			    	con.startActivity(bcintent);
			    	((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
        RelativeLayout notice_zone=(RelativeLayout)findViewById(R.id.notice_zone);
        notice_zone.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
			showdialog = true;
		    	Intent bcintent = new Intent(setting.this,notice.class);
			    	con.startActivity(bcintent);
			    	((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
		RelativeLayout request_zone=(RelativeLayout)findViewById(R.id.request_zone);
        request_zone.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
		    	Intent bcintent = new Intent(setting.this,request.class);
			    	con.startActivity(bcintent);
			    	((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
        //sign out
		Button logout=(Button)findViewById(R.id.button1);
        logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		// The token is cleared only if a session exists, but the active session is set to
        		// null in every case.
        		if (Session. getActiveSession ()!=null)
        			Session.getActiveSession().closeAndClearTokenInformation();
			   Session.setActiveSession(null);
			   DBHelper DH=new DBHelper(con,1,1);
			   String uploadFile = con.getDatabasePath("MyBook.db").getPath(); 
			   String actionUrl = "https://www.app-host.example/app/dbupload.php";
			   // This must run before the status update below, which leaves no 'Y' row for this
			   // query to find.
			   Cursor cursor=DH.getReadableDatabase().rawQuery("select fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?", new String[]{"1"});
			   if(cursor.moveToNext()){
					File f = new File(uploadFile);
					if(f.exists()){
					// The upload runs on its own thread, in parallel with the status update and
					// with this screen finishing.
					uploaddb t = new uploaddb(con,uploadFile,cursor.getString(0),cursor.getString(1),cursor.getString(2));
					t.execute(actionUrl);
					}
			   }
			   cursor.close();
			   SQLiteDatabase db=DH.getWritableDatabase(); 
			   ContentValues args = new ContentValues();  
			   args.put("status", "N");
			   // Every active row becomes 'N', so queries on status 'Y' in other screens find no
			   // profile afterward.
			   db.update("profile", args, "status='Y'", null); 	
			   DH.close();
        		//sign out and return
        		Toast.makeText(con, R.string.logoutsucc, Toast.LENGTH_SHORT).show();
        		Intent bcintent = new Intent(setting.this,Main.class);
        	    // If Main is already in the back stack, the activities above it are removed
        	    // instead of a second Main being stacked.
        	    bcintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    con.startActivity(bcintent);
        	    ((Activity) con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
        	    setting.this.finish();
			}
		});
}
	@Override
	protected void onPause() {
	super.onPause();
	}
	/**
	 * Applies the flip animation to the system back key as well; the bar button calls this method
	 * too.
	 */
	public void onBackPressed() {
       super.onBackPressed();
       overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
  }
    public void onResume(){
    	super.onResume();
    	// Refreshes the badge each time the screen comes back into view, for example after
    	// returning from the notice list.
    	new loadnotice().execute();
    }
	/**
	 * Fetches the unread count: doInBackground posts uid and checkcode and stores the result in
	 * nums, and onPostExecute updates the badge on the UI thread.
	 */
	class loadnotice extends AsyncTask<String, Void, String> {
	    private ProgressDialog dialog = null;
	    @Override
	    protected void onPreExecute(){
	    	} 
	    @Override
	    protected String doInBackground(String... params) {
	        // When offline nothing is fetched, nums keeps its last value, and onPostExecute shows
	        // that value again.
	        if (checkInternet.isOnline(con)){
	        	String FileURL = "https://app-host.example/app/getnoticnt.php"; 
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        	nameValuePairs .add(new BasicNameValuePair("u", uid)); 
	        	nameValuePairs .add(new BasicNameValuePair("cc", checkcode));
				try {
					String sResponse = null;
					try{  
					 HttpPost request = new HttpPost(FileURL); 
					 // Every request carries this fixed browser User-Agent string.
					 request.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
					 HttpResponse response;
					 if(nameValuePairs!=null){  
					  // Sent as a URL-encoded form body in UTF-8.
					  request.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));  
					  }  
					  HttpClient httpClient = new DefaultHttpClient(); 
					    try { 
					            //執行並取得回應 
					            response = httpClient.execute(request); 
					             
					            // On a ClientProtocolException or IOException this line is skipped
					            // and sResponse stays null.
					            sResponse = EntityUtils.toString(response.getEntity());  
					   } catch (ClientProtocolException e) {  
					            // 例外處理 
					            e.printStackTrace(); 
					   } catch (IOException e) { 
					            // 例外處理 
					            e.printStackTrace(); 
					   } 
					     System.out.println(sResponse); 
					} catch (Exception e) {  	
						System.out.println("err1"); 
					}
					  
				if(function.isJson(sResponse)){
					JSONObject jObject = new JSONObject(sResponse);
					// nums changes only on a "suc" reply; other replies leave the previous count
					// in place.
					if(jObject.getString("suc").matches("suc")){
						nums=jObject.getString("nums");
					}
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	        // The return value is not used; onPostExecute reads the nums field instead.
	        return null;
	    }
	 
	  
	    @Override
	    protected void onPostExecute(String result){
	    	// nums has to be a decimal integer string: "3" shows the badge with 3, while "0" or no
	    	// value hides it.
	    	if(nums!=null && Integer.valueOf(nums)!=0){
	    		notice_num.setText(nums);
	    		notice_num.setVisibility(View.VISIBLE);
	    	}else{
	    		notice_num.setVisibility(View.GONE);
	    	}
	    }
	}
}
