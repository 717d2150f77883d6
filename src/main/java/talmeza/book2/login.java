/*
 * Handles e-mail login, e-mail registration and Facebook login, then hands the account's
 * credentials to Downloaddb to fetch the user's database. The "type" intent extra picks the mode:
 * "reg" shows only the register button, and any other value shows the login button and a
 * forgotten-password link. E-mail sign-in goes through login(), which checks the input and starts
 * loadlogin; that task posts to the login URL, stores the returned account in the local profile
 * table, and calls dbdown from onPostExecute. The Facebook path does the same work inside the
 * session callback, but first reuses any profile already stored for that Facebook id.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class login extends Activity {
	private static final List<String> PERMISSIONS = new ArrayList<String>() {{
		add("publish_actions");
		add("publish_stream");
	}};
	/**
	 * The activity itself, used as a Context and, cast back to Activity, to set the transition
	 * animations.
	 */
	private Context con = this;
	private EditText email,passwd;
	private DBHelper DH = null;
	/**
	 * type is the intent mode, tystring is the request type that login() hands to loadlogin, and
	 * fbtoken is the Facebook access token sent with the FB request.
	 */
	private String type,tystring,fbtoken;
	private String TAG = "login";
	/**
	 * Set to true once a Facebook profile has been stored locally; it gates the database download
	 * at the end of the Facebook callback.
	 */
	private boolean gonext = false;
	/**
	 * Endpoint for both e-mail and Facebook login or registration requests, posted as form fields.
	 */
	private String FileURL = "https://www.shelfapp.example/app/login.php";
	/**
	 * Set when the account's testres value is present, and passed to Downloaddb along with the
	 * credentials.
	 */
	boolean test = false;
	private boolean pub = false;
	private LoginButton authButton;
	private ProgressDialog mDialog;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // A missing extra becomes an empty string, so the matches("reg") checks below never see
        // null; any value other than "reg" means login mode.
        type = getIntent().getStringExtra("type");
        if(type==null){
        	type = "";
        }
        Log.d("== login activity ===","type:"+type);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    actionBar.setCustomView(R.layout.abs_layout3);
	    
	    TextView bartitle = (TextView) findViewById(R.id.bartitle);
	    if(type.matches("reg"))
	    	bartitle.setText(R.string.regbtn);
	    else
	    	bartitle.setText(R.string.loginbtn);
	    
	    // The action bar button and onBackPressed both return to first with the same flip
	    // animation and finish this activity.
	    Button topbtn1 = (Button) actionBar.getCustomView().findViewById(R.id.topbtn1);
	    topbtn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
	        	intent.setClass(con, first.class);
	    		con.startActivity(intent);
	    		((Activity) con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
	    		finish();
			Log.d("== booklist activity ===","back ");
			}
		});
	    
	    // prefill the last e-mail account
        email = (EditText) findViewById(R.id.email);
        passwd = (EditText) findViewById(R.id.passwd);	    
        DH = new DBHelper(con, 1, 1); 
        // Takes the e-mail of the non-Facebook profile with the highest listnum, so the most
        // recent e-mail account fills the field; with no such row the field stays empty.
        Cursor cursor = DH.getReadableDatabase().rawQuery(
        		"select email from profile where fbuid is null order by listnum desc limit ?", new String[] {"1"});      
        if (cursor.moveToNext()) {
        	email.setText(cursor.getString(0));
	        Log.d("== login ===","email "+cursor.getString(0));
        }     
        cursor.close();
        // The helper is closed right away; later steps open a fresh DBHelper each time they need
        // the database.
        DH.close();
        
        TextView logintext = (TextView) findViewById(R.id.logintext);
        
	    if(type.matches("reg")){
	    	//type is reg
	    	logintext.setText(R.string.gologin);
	    	Button no1 = (Button) findViewById(R.id.loginbtn);
	    	no1.setVisibility(View.GONE);
	    	
	    	Button btn1 = (Button) findViewById(R.id.regbtn);
	    	btn1.setOnClickListener(new View.OnClickListener() { 		
	    		public void onClick(View v) {   
	    			// emreg and emlogin are sent to the server as the type field, telling it to
	    			// register or to log in.
	    			login("emreg");
	    	    }	
	    	}); 
	    	
	    	logintext.setOnClickListener(new View.OnClickListener() { 		
	    		public void onClick(View v) {   
	    			Intent it = new Intent();
	    			// Relaunches this activity in login mode rather than switching views in place.
	    			it.setClass(con, login.class);
	    			it.putExtra("type", "login");
	    			con.startActivity(it);	    			
	    			((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
	    			finish();    			
	    	    }	
	    	}); 
	    	
	    }
	    else{
	    	//type is login
	    	logintext.setText(R.string.forgetpass);
	    	
	    	Button no1 = (Button) findViewById(R.id.regbtn);
	    	no1.setVisibility(View.GONE);
	    	
	    	Button btn2 = (Button) findViewById(R.id.loginbtn);
	    	btn2.setOnClickListener(new View.OnClickListener() { 		
	    		public void onClick(View v) {
	    			login("emlogin");
	    	    }	
	    	}); 
	    	
	    	logintext.setOnClickListener(new View.OnClickListener() { 		
	    		public void onClick(View v) {   
	    			Intent it = new Intent();
	    			it.setClass(con, forgetpass.class);
	    			con.startActivity(it);	    			
	    			((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
	    			finish();    			
	    	    }	
	    	}); 
	    }
	    
	    authButton = (LoginButton) findViewById(R.id.fbbtn); 
	    authButton.setOnErrorListener(new LoginButton.OnErrorListener() {
	        @Override
	        public void onError(FacebookException error) {
	        	Log.i(TAG, "Error " + error.getMessage());
	        }
	    });


	    // Asks Facebook for read access to the user's e-mail so it can be sent with the login
	    // request.
	    authButton.setReadPermissions(Arrays.asList("email", "user_photos"));
	    authButton.setSessionStatusCallback(new Session.StatusCallback() {
	    	
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Check if Session is Opened or Not
	            if (session.isOpened()) {
	                // Make Request for User Profile
	            	Log.i(TAG, "Access Token received");
	            	// Runs on each session state change; only an opened session goes on, and its
	            	// token is kept for the form below.
	            	fbtoken = session.getAccessToken();
	                // Fetches the user's profile; the dialog, form and database work all run in
	                // this completion callback, and only for a non-null profile.
	                Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
	                    // Callback for Profile Request
	                    @Override
	                    public void onCompleted(GraphUser userProfile, Response response) {
	                    	if(userProfile!=null){
	                            // Show progress dialog
	                    		mDialog = ProgressDialog.show(con, getResources().getString(R.string.sysmsg),
	                    				getResources().getString(R.string.loging), true);  
		                    	//http send
	                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);						
								// Field order matters: type 0, fbuid 1, nick 2, fbtoken 3, email
								// 4, with checkcode appended at 5; the removals before the
								// download rely on these indexes.
								nameValuePairs.add(new BasicNameValuePair("type", "FB"));
								nameValuePairs.add(new BasicNameValuePair("fbuid", userProfile.getId()));
								nameValuePairs.add(new BasicNameValuePair("nick", userProfile.getName()));
								nameValuePairs.add(new BasicNameValuePair("fbtoken", fbtoken));
		                      	nameValuePairs.add(new BasicNameValuePair("email", userProfile.getProperty("email").toString()));
	                    		Log.i(TAG, "Email " + userProfile.asMap().get("email"));
	        					//get profile
	        					
	        					DH = new DBHelper(con, 1, 1);
	        					// If a profile is already stored for this Facebook id, the server
	        					// is skipped and its checkcode, testres and uid are copied into a
	        					// new row.
	        					Cursor cursor = DH.getReadableDatabase().rawQuery(
	        							"select checkcode,testres,uid from profile where fbuid = ? order by listnum limit ?", new String[] {userProfile.getId(),"1"});
	        					if(cursor.moveToNext()){
	        						//no check login
	        						SQLiteDatabase db = DH.getWritableDatabase();
	    					        ContentValues values = new ContentValues();
	    					        values.put("fbuid", userProfile.getId());
	    					        values.put("nick", userProfile.getName());
	    					        values.put("imgpath", "https://graph.facebook.com/"+userProfile.getId()+"/picture");
	    					        values.put("checkcode", cursor.getString(0));
	    					        values.put("status", "Y");
	    					        values.put("testres", cursor.getString(1));
	    					        values.put("uid", cursor.getString(2));
		        					db.insert("profile", null, values);
		        					nameValuePairs.add(new BasicNameValuePair("checkcode", cursor.getString(0)));
		        					if(cursor.getString(1)!=null)
		        						test = true;
		        					gonext = true;		        					
	        					}
	        					else{
	        						Log.d("== login activity ===",FileURL);
	        						getFile gbl = new getFile(login.this,login.this,FileURL,nameValuePairs);
									try{
										// get() waits for the getFile task to finish, so the
										// response is handled right here in the callback.
										String sResponse = gbl.execute().get();		
										Log.i(TAG, "result " + sResponse);
										if(sResponse == null || sResponse.isEmpty()){
	        					    		//err
											mDialog.dismiss();
	        			    				AlertDialog.Builder MyAlertDialog2 = new AlertDialog.Builder(con);		        			    				
	        			    				MyAlertDialog2.setTitle(R.string.sysmsg);
	        			    				MyAlertDialog2.setMessage("err！");
	        			    				MyAlertDialog2.show();
	        						}else if(sResponse.substring(0,3).matches("err")){
	        							//err
	        							gonext = false;
	        							mDialog.dismiss();
	        			    				AlertDialog.Builder MyAlertDialog2 = new AlertDialog.Builder(con);		        			    				
	        			    				MyAlertDialog2.setTitle(R.string.sysmsg);
	        			    				MyAlertDialog2.setMessage(sResponse);
	        			    				MyAlertDialog2.show();
	        			    			}
	        						else{
	    					        	JSONObject obj = new JSONObject(sResponse);
	    					        	// The reply is JSON whose k0 field holds another JSON
	    					        	// string, which is parsed again to read checkcode, testres
	    					        	// and uid.
	    					        	String js = obj.getString("k0");
	    					        	JSONObject jo = new JSONObject(js);
	    					        	SQLiteDatabase db = DH.getWritableDatabase();
		    					        ContentValues values = new ContentValues();
		    					        values.put("fbuid", userProfile.getId());
		    					        values.put("nick", userProfile.getName());
		    					        values.put("imgpath", "https://graph.facebook.com/"+userProfile.getId()+"/picture");
		    					        values.put("checkcode", jo.getString("checkcode"));
		    					        values.put("status", "Y");
		    					        values.put("testres", jo.getString("testres"));
		    					        values.put("uid", jo.getString("uid"));
			        					db.insert("profile", null, values);
			        					nameValuePairs.add(new BasicNameValuePair("checkcode", jo.getString("checkcode")));
		    					        if(jo.getString("testres")!=null && jo.getString("testres")!="null")
			        						test = true;
			        					gonext = true;
	        						}
								}catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
	        					}
	        					
	        					cursor.close();
	        					DH.close();
	        					if(gonext){
	        						//http send
	                    			String mydb = con.getDatabasePath("MyBook.db").getPath();
	                    	    	String actionUrl = "https://www.shelfapp.example/app/dbdownload.php";
	                    	    	// Removing indexes 3, 2 and then 0, highest first, keeps the
	                    	    	// earlier indexes from shifting: of type, fbuid, nick,
	                    	    	// fbtoken, email and checkcode, only fbuid, email and
	                    	    	// checkcode remain for the download request.
	                    	    	nameValuePairs.remove(3);
	                    	    	nameValuePairs.remove(2); 
	                    	    	nameValuePairs.remove(0); 
	                    	    	Downloaddb downloadFile = new Downloaddb(con, mydb, nameValuePairs, userProfile.getName(),test);     		
	                    			downloadFile.execute(actionUrl);
	        					}
	                    	}
				        }
				    });	    
			    }
	        }
	    });
	    
	    // Log the app's key hash
        Log.d("KeyHash:", "================================");
        try {
            // This hashes each signing certificate of package "talmeza.book" with SHA and logs it
            // in Base64. If that package is not installed, nothing is logged.
            PackageInfo info = getPackageManager().getPackageInfo("talmeza.book", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the Facebook login result to the active session so it can finish opening and
        // trigger the status callback set in onCreate.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

  	@Override
  	public void onBackPressed() {
  		Intent intent = new Intent();
  	  	intent.setClass(con, first.class);
  		con.startActivity(intent);
  		((Activity) con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
  		finish();
  	}  
  	
  	
  	public static boolean isEmailValid(String email)
    {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }
  	
  	/**
  	 * email login or reg not fb
  	 * @param ty request type
  	 */
  	public void login(String ty){
  		// Kept in a field because loadlogin reads it when it builds its request.
  		tystring = ty;
  		// matches("") is true only for an empty password, so an empty password and an invalid
  		// address both get the emailerr dialog.
  		if(isEmailValid(email.getText().toString()) && !passwd.getText().toString().matches("")){
  			// A password of one to five characters is rejected before any request; six or more
  			// starts loadlogin.
  			if(passwd.getText().toString().length()<6){
  				AlertDialog.Builder MyAlertDialog2 = new AlertDialog.Builder(con);				
				MyAlertDialog2.setTitle(R.string.sysmsg);
				MyAlertDialog2.setMessage(R.string.passwderr);
				MyAlertDialog2.show();
  			}else{
  				loadlogin  rtask = new loadlogin();      
  	            rtask.execute();
  			}
  		}else{
  			AlertDialog.Builder MyAlertDialog2 = new AlertDialog.Builder(con);				
			MyAlertDialog2.setTitle(R.string.sysmsg);
			MyAlertDialog2.setMessage(R.string.emailerr);
			MyAlertDialog2.show();
  		}
  	};
	  	
  	//login eamil not facebook
  	class loadlogin extends AsyncTask<String, Void, String> {
	        /**
	         * The task's fields carry results from doInBackground to onPostExecute: down marks a
	         * stored profile, and err holds the message to show.
	         */
	        private String username;
			private ProgressDialog dialog = null;
			private List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			private boolean down = false;
			private String err = null;
			
	        @Override
	        protected void onPreExecute() {
	        	dialog = ProgressDialog.show(con, "", "login...", true);
	        }
	 
	        
	        @Override
	        protected String doInBackground(String... params) {
	        	String result = null;	
	        	username = email.getText().toString().split("@")[0];
		    	// Indexes here are type 0, email 1 and passwd 2, with checkcode appended at 3
		    	// later; dbdown removes index 0.
		    	nameValuePairs.add(new BasicNameValuePair("type", tystring));
				nameValuePairs.add(new BasicNameValuePair("email", email.getText().toString()));
		    	nameValuePairs.add(new BasicNameValuePair("passwd", passwd.getText().toString()));	
				
				Log.d("== login activity ===",FileURL);
				
				String sResponse = null;
				try {
		    		try{
		    			HttpPost request = new HttpPost(FileURL);	        			
		    	        request.addHeader("User-Agent",
		    	                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
		    	        
		    	        if (nameValuePairs != null)
		    	            request.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		    	        
		    	        HttpClient httpClient = new DefaultHttpClient();
		    	        HttpResponse response;
		    			try {
		    				// Network and protocol failures are only printed and leave sResponse
		    				// null, which the check below turns into the generic err message.
		    				response = httpClient.execute(request);
		                    sResponse = EntityUtils.toString(response.getEntity());
		    			} catch (ClientProtocolException e) {	
		    				e.printStackTrace();
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    			}
		    	        
		    	        System.out.println(sResponse);
		    	        }
		    	        catch(Exception exception1)
		    	        {
		    	            System.out.println("err1");
		    	        }
					
					Log.i(TAG, "result " + sResponse);
					if(sResponse == null || sResponse.isEmpty()){
	    					//err, shown from onPostExecute on the UI thread
		    				err = "err！";
					}else if(sResponse.substring(0,3).matches("err")){
							//err
		    				gonext = false;
		    				err = sResponse;
		    			}
					else{
				        // Same nested JSON as the Facebook path: k0 holds a string with checkcode,
				        // testres and uid, stored as a new profile row with the e-mail and the
				        // derived nickname.
				        JSONObject obj = new JSONObject(sResponse);
				    	String js = obj.getString("k0");
				    	JSONObject jo = new JSONObject(js);
				    	DH = new DBHelper(con, 1, 1);  
				        SQLiteDatabase db = DH.getWritableDatabase();
				        ContentValues values = new ContentValues();
				        values.put("email", email.getText().toString());
				        values.put("nick", username);
				        values.put("checkcode", jo.getString("checkcode"));
				        values.put("status", "Y");
				        values.put("testres", jo.getString("testres"));
				        values.put("uid", jo.getString("uid"));
				            
		            	nameValuePairs.add(new BasicNameValuePair("checkcode", jo.getString("checkcode")));		            	
				    	Log.i(TAG, "result " + sResponse);
				    	
				    	if(jo.getString("testres")!=null && jo.getString("testres")!="null")
	        				test = true;
		       			db.insert("profile", null, values);
		       			DH.close();					        			 
		       			
		       			// Only this branch sets down, so the database download starts only after a
		       			// profile row has been written.
		       			down = true;	
					}	 
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            // onPostExecute reads down and err rather than this returned value.
	            return result;
	        }
	 
	   
	        @Override
	        protected void onPostExecute(String result) {
	        	// The download starts before the dialog is dismissed; an error alert appears only
	        	// when err was set.
	        	if(down)
	        		dbdown(nameValuePairs,username);
	        	dialog.dismiss();
	        	if(err != null){
	        		AlertDialog.Builder MyAlertDialog2 = new AlertDialog.Builder(con);
	        		MyAlertDialog2.setTitle(R.string.sysmsg);
	        		MyAlertDialog2.setMessage(err);
	        		MyAlertDialog2.show();
	        	}
	        }   	        
    }
  	
  	/**
  	 * Starts the database download for an e-mail account. Removing index 0 drops the type field
  	 * and leaves email, passwd and checkcode, which Downloaddb receives together with the username
  	 * and the test flag.
  	 */
  	public void dbdown(List<NameValuePair> nameValuePairs,String username){
		String mydb = con.getDatabasePath("MyBook.db").getPath();
    	String actionUrl = "https://www.shelfapp.example/app/dbdownload.php";
    	Log.d("== login activity ===","download");
    	nameValuePairs.remove(0); 
    	Downloaddb downloadFile = new Downloaddb(con, mydb, nameValuePairs, username, test);     		
		downloadFile.execute(actionUrl);
	}
}
