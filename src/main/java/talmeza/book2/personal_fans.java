/*
 * Shows a list of users fetched from the server, either fans or followed users depending on the
 * "ty" extra, with follow and unfollow buttons on each row. onCreate reads the extras, sets the
 * action-bar title and starts loadlist. loadlist reads the active profile's uid and checkcode from
 * the local database, posts u and m to the server, and fills six parallel arrays that MyAdapter
 * indexes by row position. Each row shows a cached avatar or starts a download, changes follow
 * state through a background post, and opens the personal screen for that user.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class personal_fans extends Activity {
	
	/**
	 * ty picks both the title and the list endpoint; u and m are passed on unchanged as the list
	 * request's parameters.
	 */
	private String ty,u,m;
	/**
	 * These six arrays are filled together in loadlist, so index i in each describes the same user
	 * and all have the same length.
	 */
	private String[] id;
	private String[] nick;
	private String[] imgpath;
	private String[] booknum;
	private String[] reviewnum;
	private String[] followstate;
	private int uid; //當前使用的uid
	private String checkcode; //當前使用的checkcode
	private Context con = this;
	/**
	 * Static so that the loading dialog opened by a row click can still be closed in onResume when
	 * the user comes back; showdialog records that one is open.
	 */
	private static ProgressDialog dialog;
	private static boolean showdialog=false;
	/**
	 * Becomes true only when the reply holds at least one entry; onPostExecute attaches the
	 * adapter only then, so an empty or failed reply leaves the list blank.
	 */
	private boolean golist=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_fans);
		
		TextView tx;
		Button btn;
		ActionBar actionBar;
		
	    //接收post的值
	    Intent in = getIntent();
	    // Each extra is copied only when present, so a missing one leaves the field null; ty must
	    // be present because it is matched below and again in loadlist.
	    if( in.getStringExtra("ty") != null) 
	    	ty = in.getStringExtra("ty");
	    if( in.getStringExtra("u") != null) 
	    	u = in.getStringExtra("u");
	    if( in.getStringExtra("m") != null) 
	    	m = in.getStringExtra("m");
	    Log.d(" fans ","u="+u+" m="+m);
	    
		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		
		// Passing only DISPLAY_SHOW_CUSTOM replaces the other display options, so the bar shows
		// just the custom view from abs_layout3.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		
		tx = (TextView) findViewById(R.id.bartitle);
		if( ty.matches("fans") ) tx.setText(R.string.personalnum2);
		else tx.setText(R.string.personalnum3);
		
		// The back button in the custom bar acts like the system back key and plays the reverse of
		// the transition used when a row opens a profile.
		btn = (Button) actionBar.getCustomView().findViewById(R.id.topbtn1);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
				overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
			}
		});
		
		// The list loads off the main thread; the adapter is set only in onPostExecute, once the
		// arrays exist.
		new loadlist().execute();

	}
	/**
	 * Resolves both paths canonically so that ".." segments in a server-supplied id cannot place
	 * the file elsewhere. For an id like "../x" the parent becomes the storage root, which differs
	 * from the +book folder, so the result is false. An IOException while resolving also gives
	 * false.
	 */
	private boolean isInBookFolder(File f) {
		try {
			File base = new File(Environment.getExternalStorageDirectory(), "+book").getCanonicalFile();
			File parent = f.getCanonicalFile().getParentFile();
			return base.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}
	@Override
	public void onResume()
	{
	    super.onResume(); 
	    // Closes the dialog that a row click opened before starting the personal screen; the flag
	    // ensures dismiss runs only when that dialog was shown.
	    if( showdialog ){
			dialog.dismiss();
			showdialog=false;
	    }
	}
	/**
	 * Builds one row per entry of the parallel arrays. It must be created only after loadlist has
	 * filled them, because getCount reads nick.length.
	 */
	private class MyAdapter extends BaseAdapter {
		private class Item {
			final String name;
			final int drawableId;

			Item(String name, int drawableId) {
				this.name = name;
				this.drawableId = drawableId;
			}
		}

		private List<Item> items = new ArrayList<Item>();
		private LayoutInflater inflater;
		private Context context;
		
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return nick.length;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		
		
		private float downX,upX;
		private float downY,upY;
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			
			final int ii = position;
			// A fresh row is inflated on every call, so the listeners below capture this row's own
			// buttons and index.
			RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.personal_fans_item, parent, false);
		
			ImageView img = (ImageView) v.findViewById(R.id.imageView3);
			// Avatars are cached as <id>.jpg in the +book folder on external storage; the File and
			// the path string name the same location.
			File bookimg = new File (Environment.getExternalStorageDirectory() + "/+book/"+id[ii]+".jpg");
		    String bookimgpath = Environment.getExternalStorageDirectory() + "/+book/"+id[ii]+".jpg";
		    final boolean inBookFolder = isInBookFolder(bookimg);
			
		    // A cached file is decoded directly. Otherwise a download starts only when the path
		    // lies inside the folder, so an id that escapes it shows no image.
		    if (inBookFolder && bookimg.exists()) {
		        Bitmap imgbm = BitmapFactory.decodeFile(bookimgpath);
		        img.setImageBitmap(imgbm);
		    }
		    else if (inBookFolder) {
		    	// An empty imgpath, which loadlist stores for a null img, skips the download; only
		    	// values starting with "http" are fetched, and DownloadImageTask also receives the
		    	// row's id.
		    	if( ! imgpath[position].matches("") && 
		    		imgpath[position].substring(0,4).matches("http") ){
				      new DownloadImageTask(context, img, id[ii])
				      				.execute(imgpath[position]);
		    	}
		    }
		    
			TextView name = (TextView) v.findViewById(R.id.textView1);
			name.setText(nick[position]);
			
			TextView bnum = (TextView) v.findViewById(R.id.textView2);
			bnum.setText(booknum[position]);
			
			TextView rnum = (TextView) v.findViewById(R.id.textView3);
			rnum.setText(reviewnum[position]);
			
			final Button follow = (Button) v.findViewById(R.id.follow);
			final Button hasfollow = (Button) v.findViewById(R.id.unfollow);
			// A followstate of "S" shows the unfollow button; any other value shows the follow
			// button.
			if( followstate[position].matches("S") ) {
				follow.setVisibility(View.GONE);
				hasfollow.setVisibility(View.VISIBLE);
			}else{
				follow.setVisibility(View.VISIBLE);
				hasfollow.setVisibility(View.GONE);
			}
			// The active user's own row hides both buttons; uid is compared as text, so an id of
			// "42" matches a uid of 42.
			if( id[ii].matches( String.valueOf(uid) ) ){
				follow.setVisibility(View.GONE);
				hasfollow.setVisibility(View.GONE);
			}
			
			follow.setOnClickListener(new Button.OnClickListener(){
		        @Override
		        public void onClick(View v){
					// With no connection the click does nothing: no request is sent and the
					// buttons stay as they are.
					if (checkInternet.isOnline(con)) {

						String FileURL = "https://www.bookapp.example/app/setfollow.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        		        // u is the row's user, m is the active uid and cc is the checkcode read in
        		        // loadlist; a request with no ac field is the follow request.
        		        nameValuePairs.add(new BasicNameValuePair("u", id[ii] ));
        		        nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid) ));
        		        nameValuePairs.add(new BasicNameValuePair("cc", checkcode ));
        		        Log.d("== follow ===","uid="+id[ii]+" muid="+uid);
		            	// The buttons are swapped only after a JSON reply whose suc is exactly
		            	// "suc"; any other reply, or a JSONException, leaves the row unchanged.
		            	getFile gbl = new getFile(personal_fans.this,personal_fans.this,FileURL,nameValuePairs){
		            	  protected void onPostExecute(String sResponse) {
		            	    super.onPostExecute(sResponse);
		            	try {
							if( function.isJson(sResponse) ){
								JSONObject jObject  = new JSONObject(sResponse);
								String s2 = jObject.getString("suc");
								if( s2.matches("suc") ){
				    				Toast.makeText(personal_fans.this, R.string.followsuc, Toast.LENGTH_SHORT).show();
				    				follow.setVisibility(View.GONE);
				    				hasfollow.setVisibility(View.VISIBLE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            	  }
		            	};
		            	gbl.execute();
					}
		        }
			});
			
			hasfollow.setOnClickListener(new Button.OnClickListener(){
		        @Override
		        public void onClick(View v){
					if (checkInternet.isOnline(con)) {

						String FileURL = "https://www.bookapp.example/app/setfollow.php";
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        		        nameValuePairs.add(new BasicNameValuePair("u", id[ii] ));
        		        nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(uid) ));
        		        nameValuePairs.add(new BasicNameValuePair("cc", checkcode ));
        		        // ac "D" is the only field that differs from the follow request, and the
        		        // success value checked for it is "sucrm" rather than "suc".
        		        nameValuePairs.add(new BasicNameValuePair("ac", "D" ));
        		        Log.d("== follow ===","uid="+uid+" muid="+uid);
		            	getFile gbl = new getFile(personal_fans.this,personal_fans.this,FileURL,nameValuePairs){
		            	  protected void onPostExecute(String sResponse) {
		            	    super.onPostExecute(sResponse);
		            	try {
							if( function.isJson(sResponse) ){
								JSONObject jObject  = new JSONObject(sResponse);
								String s2 = jObject.getString("suc");
								if( s2.matches("sucrm") ){
				    				Toast.makeText(personal_fans.this, R.string.unfollowsuc, Toast.LENGTH_SHORT).show();
				    				follow.setVisibility(View.VISIBLE);
				    				hasfollow.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            	  }
		            	};
		            	gbl.execute();
					}
		        }
			});
			
			// Tapping elsewhere on the row opens that user's personal screen with the row id as
			// the uid extra, after showing the static dialog that onResume will close.
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog = ProgressDialog.show(con, "", "Loading...", true);
					showdialog=true;
					
					Intent intent = new Intent(con, personal.class);
					intent.putExtra("uid", id[ii] ); 
					con.startActivity(intent);
					((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
				}
			});
			
			return v;
		}
	}
	/**
	 * Runs the whole load: the local profile lookup and the HTTP post happen in doInBackground,
	 * and the list is attached on the main thread afterwards. Its own dialog field hides the
	 * static one, so onResume never dismisses this dialog.
	 */
	class loadlist extends AsyncTask<String, Void, String>{
		private ProgressDialog dialog = null;
		@Override
		protected void onPreExecute(){
			dialog = ProgressDialog.show(con, "", "Loading...", true);
		}
		@Override
		protected String doInBackground(String... params) {
			
			//get uid
			DBHelper DH = new DBHelper(con,1,1); 
			SQLiteDatabase db = DH.getReadableDatabase();	
			// Picks the active profile with the highest listnum. If no row has status 'Y', uid
			// stays 0 and checkcode stays null.
			Cursor cursor = db.rawQuery("select uid,checkcode from profile where status = 'Y' order by listnum desc limit ?", new String[]{"1"});
			if( cursor.moveToNext() ){
				uid = cursor.getInt(0);
				checkcode = cursor.getString(1);
			}
			cursor.close();
			DH.close();			
						
			String FileURL;
			// Any ty other than "fans" loads the following list.
			if( ty.matches("fans") ) FileURL = "http://www.bookapp.example/app/getuserfans.php";
			else FileURL = "http://www.bookapp.example/app/getuserfollowing.php";
			
			// When offline nothing is fetched, golist stays false, and onPostExecute only closes
			// the dialog.
			if (checkInternet.isOnline(con)) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("u", u ));
		        nameValuePairs.add(new BasicNameValuePair("m", m ));
		        
				try {
					String sResponse = null;
			           try {
			                HttpPost request = new HttpPost(FileURL);
			                request.addHeader("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
			                if (nameValuePairs != null){
			                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			                }
			                HttpClient httpClient = new DefaultHttpClient();
			                try {
								HttpResponse response = httpClient.execute(request);
								sResponse = EntityUtils.toString(response.getEntity());
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
			                // Both catches fall through to this line, so the connection manager is
			                // shut down whether or not the request failed; after a failure
			                // sResponse stays null.
			                httpClient.getConnectionManager().shutdown();
			                System.out.println(sResponse);
			            } catch (Exception e){
			                System.out.println("err1");
			            } 
					// Parsing happens only when function.isJson accepts the reply and suc equals
					// "suc"; otherwise the arrays stay unset and no list is shown.
					if( function.isJson(sResponse) ){
						JSONObject jObject  = new JSONObject(sResponse);
						String s2 = jObject.getString("suc");
						if( s2.matches("suc") ){
		    				// maindata is itself a JSON string holding one object per user under
		    				// keys f0, f1 and so on. The loop reads f0 up to f(n-1), where n is
		    				// the number of keys, so keys f0 and f1 give arrays of length 2, and a
		    				// gap in the numbering throws JSONException.
		    				String maindata = jObject.getString("maindata");
		    				JSONObject jo = new JSONObject(maindata);
		    				ArrayList<String> idArrayList = new ArrayList<String>();
		    				ArrayList<String> nickArrayList = new ArrayList<String>();
		    				ArrayList<String> imgArrayList = new ArrayList<String>();
		    				ArrayList<String> booknumArrayList = new ArrayList<String>();
		    				ArrayList<String> reviewnumArrayList = new ArrayList<String>();
		    				ArrayList<String> followstateArrayList = new ArrayList<String>();

		    				for( int i=0 ; i < jo.length() ;  i++ ){
		    					String js = jo.getString("f"+i);
		        				JSONObject jsc = new JSONObject(js);
		        				idArrayList.add(jsc.getString("id"));
		        				nickArrayList.add(jsc.getString("nick"));
		        				// keep imgpath aligned with the other arrays; "" means no image
		        				if( ! jsc.isNull("img") )imgArrayList.add(jsc.getString("img"));
		        				else imgArrayList.add("");
		        				booknumArrayList.add(jsc.getString("booknum"));
		        				reviewnumArrayList.add(jsc.getString("reviewnum"));
		        				followstateArrayList.add(jsc.getString("followstate"));
		        				
		    					// This is set inside the loop, so a maindata with no entries
		    					// leaves golist false.
		    					golist = true;
		    				}
		    				
		    				// The arrays are assigned on the background thread before
		    				// onPostExecute runs, and that is where the adapter first reads them.
		    				id = idArrayList.toArray(new String[idArrayList.size()]);
		    				nick = nickArrayList.toArray(new String[nickArrayList.size()]);
		    				imgpath = imgArrayList.toArray(new String[imgArrayList.size()]);
		    				booknum = booknumArrayList.toArray(new String[booknumArrayList.size()]);
		    				reviewnum = reviewnumArrayList.toArray(new String[reviewnumArrayList.size()]);
		    				followstate = followstateArrayList.toArray(new String[followstateArrayList.size()]);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					// a reply that breaks off builds no arrays, so no list is shown
					golist = false;
				}
			}
			return null;      
		}
		@Override
		protected void onPostExecute(String result)
		{	
			 ListView lv = (ListView) findViewById(R.id.listView1);
			 if( golist ) lv.setAdapter(new MyAdapter(con));
			  
			 // Closes this task's own dialog whether or not a list was attached.
			 dialog.dismiss();		   
		}

	}

}
