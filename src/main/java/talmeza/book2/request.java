/*
 * Shows a contact form that sends a subject, a message body and an optional email to the server,
 * tagged with the signed-in profile's uid and checkcode. onCreate reads those two values once from
 * the newest active row of the local profile table and keeps them in fields for the send handler.
 * On send, the handler checks that the subject and body are filled and the device is online, then
 * posts the form with a getFile task. Its onPostExecute shows a success or failure toast, while a
 * Handler closes the screen two seconds after the send whatever the reply.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class request extends Activity {
	private Context con = this;
	private EditText subject,content,email;
	/**
	 * Both stay at their defaults (0 and null) when no profile row has status 'Y', and are then
	 * sent as they are.
	 */
	private int uid;
	private String checkcode;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request);
        //about actionbar
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	actionBar.setCustomView(R.layout.abs_layout3); 
    	((TextView) this.findViewById(R.id.bartitle)).setText(R.string.request);
    	Button topbtn1=(Button)actionBar.getCustomView().findViewById(R.id.topbtn1);	
    	topbtn1.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
				//keyboard hide
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Each call hides the soft keyboard only if it is showing for that field's window,
				// so all three fields are covered before leaving.
				imm.hideSoftInputFromWindow(subject.getWindowToken(),0);
				imm.hideSoftInputFromWindow(content.getWindowToken(),0);
				imm.hideSoftInputFromWindow(email.getWindowToken(),0);
				request.this.onBackPressed();
				// Called right after onBackPressed so that the closing transition uses the flip
				// animation instead of the default one.
				overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
			}
    		});
        //define variable
    	DBHelper DH=new DBHelper(con,1,1);
    	SQLiteDatabase db=DH.getReadableDatabase();
		// Takes the active profile with the highest listnum; the limit of one row is bound as a
		// parameter.
		Cursor cursor=db.rawQuery("select uid,checkcode from profile where status = 'Y' order by listnum desc limit ?", new String[]{"1"});
		if(cursor.moveToNext()){
			uid=cursor.getInt(0);
			checkcode=cursor.getString(1);
		}
		cursor.close();
		// The database is closed here because the values needed later have already been copied
		// into fields.
		DH.close();
		subject=(EditText)findViewById(R.id.edittext1);
		content=(EditText)findViewById(R.id.edittext2);
		email=(EditText)findViewById(R.id.edittext3);
		Button send=(Button)findViewById(R.id.button_add);
        send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// matches("") is true only for an empty string, so text made only of spaces still
				// passes; the email field is not checked at all.
				if (!subject.getText().toString().matches("") && !content.getText().toString().matches("")) {
					if (checkInternet.isOnline(con))
		            {	
						String FileURL = "https://www.app-host.example/app/sendcontact.php"; 
				    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);  
				    	nameValuePairs .add(new BasicNameValuePair("u",String.valueOf(uid))); 
				    	nameValuePairs .add(new BasicNameValuePair("cc",checkcode));
				    	nameValuePairs .add(new BasicNameValuePair("subject",subject.getText().toString()));
				    	nameValuePairs .add(new BasicNameValuePair("content",content.getText().toString()));
				    	nameValuePairs .add(new BasicNameValuePair("email",email.getText().toString()));
				    	// The anonymous subclass overrides onPostExecute, which runs on the UI
				    	// thread once the POST returns, so the toasts can be shown from here.
				    	getFile gbl = new getFile(request.this,request.this,FileURL, nameValuePairs ){
				    	  protected void onPostExecute(String sResponse) {
				    	    super.onPostExecute(sResponse);
						try {
							// The reply is handled when it arrives; the close timer below is
							// posted at once.
							// A response that is not JSON shows no toast, but the screen still
							// closes after the delay.
							if(function.isJson(sResponse)){
			    				JSONObject jObject = new JSONObject(sResponse);
			    				// getString throws JSONException when there is no "suc" key, which
			    				// the catch below handles without a toast; matches needs the whole
			    				// value to be exactly "suc".
			    				if(jObject.getString("suc").matches("suc")){
									Toast.makeText(con, R.string.request_send_suc, Toast.LENGTH_SHORT).show();
                                }else{
                                	Toast.makeText(con, R.string.request_send_def, Toast.LENGTH_SHORT).show();
                                }
			    			
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    	  }
				    	};
				    	gbl.execute();
						// A Handler created here posts to the UI thread, so the delayed close runs
						// on it 2000 ms after the send.
						Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                            	request.this.onBackPressed();
                            	overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
                            	}
                            }, 2000);
                        }
                    else {
                        //網路沒通
                    	Toast.makeText(con, R.string.interneterr, Toast.LENGTH_SHORT).show();
                    }
					
				}else{
					//主旨或內容空白
					Toast.makeText(con, R.string.requesterr, Toast.LENGTH_SHORT).show();
				}
			}
        });
    }
    
  
}
