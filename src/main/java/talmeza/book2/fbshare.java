/*
 * Shares the user's stored head photo through Facebook. onCreate looks up the newest active
 * profile row. When both that row and the photo file exist, it opens a Facebook session whose
 * state changes go to SessionStatusCallback. Login results come back through onActivityResult and
 * are passed to the active session, which then calls the callback again. Once the session is open,
 * the callback fetches the current user and makes sure the publish permissions are granted. Only
 * then does it start an uploaddb task with the access token and the optional review text from the
 * launching intent.
 */
package talmeza.book2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class fbshare extends Activity implements Serializable
{
	private Context con = this;
	private int person = 0;
	private String fbuid;
	private String email;
	private String checkcode;	
	private int uid;
	
	/**
	 * Permissions passed to the first session open in onCreate.
	 */
	private List<String> PERMISSIONS = new ArrayList<String>() {
		{
			add("basic_info");
			add("email");
			add("user_photos");
        }
	};
	
	/**
	 * Publish permissions checked in the callback; the upload starts only once the session holds
	 * both of them.
	 */
	private List<String> PERMISSIONS2 = new ArrayList<String>() {
		{
			add("publish_actions");
			add("publish_stream");
        }
	};
	
	/**
	 * Optional review text from the launching intent; when it is non-null the callback picks the
	 * uploaddb constructor that also takes it.
	 */
	private String reviewtxt = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fbshare);
		Intent in = getIntent();
		if(in.getStringExtra("reviewtxt") != null){
			reviewtxt = in.getStringExtra("reviewtxt");
			System.out.println("reviewtxt:" + reviewtxt);
		}
	    // call Face book	   		
		String uploadFile=Environment.getExternalStorageDirectory()+ "/+book/head.jpg";	
		DBHelper DH = new DBHelper(con, 1, 1);
		SQLiteDatabase Sq = DH.getReadableDatabase();
		// Picks the active profile with the highest listnum, so one row at most; with no such row
		// the share is skipped.
		Cursor cursor=Sq.rawQuery("select fbuid,email,checkcode from profile where status='Y' order by listnum desc limit ?",new String[]{"1"});
		if (cursor.moveToNext())
		{
			File f=new File(uploadFile);
    		if(f.exists())
    		{
    			   boolean jpg=true;
    		   	   Session session = new Session(con);
    		   	   // The cursor strings are read here, while the callback is built, so closing the
    		   	   // cursor afterwards does not affect the values it holds.
    		   	   session.openForPublish(new Session.OpenRequest((Activity) con).
    		   			   setCallback(new SessionStatusCallback(con,uploadFile,cursor.getString(0),cursor.getString(1),cursor.getString(2),jpg)).setPermissions(PERMISSIONS));  
    		       // Registering the session as active lets onActivityResult route the login
    		       // result to it.
    		       Session.setActiveSession(session);
    		}
		}
		cursor.close();	
		DH.close();
	      
	}
	
	/**
	 * Scales a bitmap to exactly newWidth by newHeight with separate horizontal and vertical
	 * factors, so the aspect ratio is not kept. For example, 200x100 scaled to 100x100 gives
	 * factors 0.5 and 1.0. The last createBitmap argument turns on filtering while scaling.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		Matrix matrix = new Matrix();
		float scaleW = (float)newWidth / (float)w;
		float scaleH = (float)newHeight / (float)h;
		matrix.postScale(scaleW, scaleH);
		
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		return newbmp;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		   super.onActivityResult(requestCode, resultCode, data);
		   System.out.println("FB requestCode:" + requestCode);
		   System.out.println("FB resultCode:" + resultCode);
		   System.out.println("FB data:" + data);
		   Session.getActiveSession().onActivityResult(this,requestCode, resultCode, data);		   
	}
	
	/**
	 * Holds the photo path and the profile values captured in onCreate, and reacts to each session
	 * state change.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		      private Context con;
			  private String uf;
			  private String fbuid;
			  private String email;
			  private String checkcode;
		      private boolean jpg;
		      private String actionUrl = "https://www.shelfapp.example/facebook/fbupload.php";
	
		        public SessionStatusCallback(Context con,String uf,String fbuid,String email,String checkcode,boolean jpg) {
		        	  this.con=con;
		              this.uf=uf;
		              this.fbuid=fbuid;
		              this.email=email;
		              this.checkcode=checkcode;
		              this.jpg=jpg;
		        }

		        @Override
		        public void call(final Session session, SessionState state,Exception exception) {
		        	  System.out.println("FB:callback");
		        	  System.out.println("FB state:" + state);
		        	  System.out.println("FB exception:" + exception);
		        	  if (session.isOpened()) {
		        		  System.out.println("FB:session open");
		        		  Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
		        			  @Override
		                      public void onCompleted(GraphUser user, Response response)
		        			  {
		        				  if (user != null) {
		        					  android.util.Log.d("session open ", "Hello " + user.getName() + "!");
		        					  String new_fbuid = String.valueOf(user.getId());

		        					  
		        					  // Missing publish permissions are requested first; the
		        					  // upload then waits for a later callback in which the
		        					  // granted permissions include both entries.
		        					  if (!session.getPermissions().containsAll(PERMISSIONS2)) {
		        						  session.requestNewPublishPermissions(new Session.NewPermissionsRequest((Activity) con, PERMISSIONS2));
		        					      android.util.Log.i("upload", " publish ");
		        					  }
		        					  else if(new_fbuid != null) { // has permission & get fbuid
		        						  android.util.Log.d("fbuid", new_fbuid);
		        						  String fbtoken = session.getAccessToken();
		        						  uploaddb t;
		        						  if (reviewtxt != null){
		        							  t = new uploaddb(con,SessionStatusCallback.this.uf,new_fbuid,SessionStatusCallback.this.email,SessionStatusCallback.this.checkcode,SessionStatusCallback.this.jpg,fbtoken,reviewtxt); //upload from fbshare
		        						  }
		        						  else{
		        							  t = new uploaddb(con,SessionStatusCallback.this.uf,new_fbuid,SessionStatusCallback.this.email,SessionStatusCallback.this.checkcode,SessionStatusCallback.this.jpg,fbtoken);
		        						  }
									      // uploaddb is run with the upload address as its only
									      // argument.
									      t.execute(new String[]{actionUrl});
		        					  }
		        				  }		        			  		        				  
		        			  }
		        		  });
		        	  } else { // no open
		        			  System.out.println("FB:no open");
		        			  // A session that is not open and has no exception, such as one still
		        			  // opening, leaves the screen in place; only an error ends it with a
		        			  // short message.
		        			  if(exception!=null){
		        			  	Toast.makeText(con, "error!", Toast.LENGTH_SHORT).show();
		        			  	fbshare.this.finish();
		        			  }
		        	  }
		        	  
		        	  // This runs on every callback, whatever the session state. It logs a Base64
		        	  // SHA digest of each signing certificate of package talmeza.book. Lookup and
		        	  // algorithm failures are ignored.
		        	  try {
		        		  PackageInfo info = getPackageManager().getPackageInfo("talmeza.book",PackageManager.GET_SIGNATURES);
		        		  for (Signature signature : info.signatures)
		        		  {
		        			  MessageDigest md = MessageDigest.getInstance("SHA");
		        			  md.update(signature.toByteArray());
		        			  android.util.Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		        		  }
		        	  } catch (PackageManager.NameNotFoundException e) {

		        	  } catch (NoSuchAlgorithmException e) {

		        	  }
		        
		        }
	}	

	
}
